/*
 * Sends clicks from four views of the countdown screen to the activity's presenter and view,
 * chosen by the index set at construction; any other index throws.
 */
package com.torvatec.closer

import android.view.View
import app.core.LiveStage

class ButtonClickListener(
    private val index: Int,
    private val activity: MainActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {

        when (index) {
            // Live Show card clicked
            0 -> activity.presenter.run {
                currentShow?.let {
                    // A current show is ignored unless the stage is NOW_LIVE.
                    if (stage != LiveStage.NOW_LIVE) return
                    view?.showLiveShow(it)
                }
            }
            1 -> activity.presenter.view?.hideDetails()
            2 -> activity.presenter.view?.showLoading()
            3 -> activity.presenter.view?.showRetry()
            else -> throw java.lang.NullPointerException()
        }
    }

}
