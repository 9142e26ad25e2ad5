/*
 * Ties a page's player to the presenter: when loading ends it sends ready and sync notices with
 * the slot, page position and current state, then calls update.
 */
package app.player.ui

import com.google.android.exoplayer2.Player
import com.torvatec.closer.video.OfflineVideoActivity

internal class PlayerEventListener(private val listener: VideoViewHolder.HolderCallback) : Player.EventListener {

    // Reports the video only the first time it stops loading.
    override fun onIsLoadingChanged(isLoading: Boolean) {
        with(listener) {
            // The flag lives in the page's callback, so a page rebuilt after destroyItem reports
            // again.
            if (!isLoading && !loaded) {
                loaded = true
                with(adapter) {
                    val presenter = (videoListener as OfflineVideoActivity.SlotVideoListener).activity.presenter
                    presenter.listener?.onVideoReady(slot, itemPosition)
                    presenter.listener?.onVideoSync(slot, itemPosition, presenter.currentState)
                    presenter.update()
                }
            }
        }
    }

}
