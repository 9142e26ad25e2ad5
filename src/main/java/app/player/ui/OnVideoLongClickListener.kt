/*
 * Passes a long press on a video surface to that activity's presenter with the slot, and returns
 * true so the press counts as consumed.
 */
package app.player.ui

import android.view.View
import com.torvatec.closer.video.OfflineVideoActivity

internal class OnVideoLongClickListener(private val listener: VideoViewHolder.HolderCallback) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        with(listener.adapter) {
            val activity = (videoListener as OfflineVideoActivity.SlotVideoListener).activity
            activity.presenter.onSlotLongClick(slot)
        }
        return true
    }

}
