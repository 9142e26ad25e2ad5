/*
 * Passes a tap on a video surface to the presenter of the activity behind the adapter's listener,
 * with the adapter's slot.
 */
package app.player.ui

import android.view.View
import com.torvatec.closer.video.OfflineVideoActivity

internal class OnVideoClickListener(private val listener: VideoViewHolder.HolderCallback) : View.OnClickListener {

    override fun onClick(view: View) {
        with(listener.adapter) {
            val activity = (videoListener as OfflineVideoActivity.SlotVideoListener).activity
            activity.presenter.onSlotClick(slot)
        }
    }

}
