/*
 * Callbacks the presenter drives to show loading progress, the live stage, the time left, titles,
 * errors and onboarding; postToView lets a caller hand a Runnable to the view.
 */
package app.core

import com.torvatec.closer.data.LiveShow
import com.torvatec.closer.data.Onboarding

interface CountdownView {
    fun showTitle(title: String)
    fun showTimeLeft(timeLeftInMillis: Long)
    fun showMessage(error: String)
    fun showLiveShow(liveShow: LiveShow)
    fun showStage(stage: LiveStage, liveShow: LiveShow?)
    fun hideContent()
    fun showLoading()
    fun showRetry()
    fun hideDetails()
    fun showProgress(errorCode: Int)
    fun showLoadingProgress(progress: Int)
    fun showOnboarding(onboarding: Onboarding)
    fun showReady()
    fun postToView(runnable: Runnable)
}
