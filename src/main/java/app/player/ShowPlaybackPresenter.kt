package app.player

import app.tracklist.TracklistPresenter
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.VideoSlot

/**
 * Presents show playback state to a [PlaybackView]
 */

class ShowPlaybackPresenter(private var view: PlaybackView?,
                            private val show: Show,
                            private val tracklistPresenter: TracklistPresenter) {

    /**
     * Both slots start visible. These flags mirror the last visibility sent to the view.
     */
    private var topVisible = true
    private var bottomVisible = true

    private var lastPosition: Long = 0

    var media: Media? = null

    fun onSlotSelected(slot: VideoSlot) {

    }

    fun onSlotReleased(slot: VideoSlot) {

    }

    fun toggleSlot(slot: VideoSlot) {
        when (slot) {
            VideoSlot.TOP -> {
                if (topVisible) {
                    topVisible = false
                    view?.setTopVisible(false)
                } else {
                    topVisible = true
                    view?.setTopVisible(true)
                }
            }
            // MIDDLE acts on the top slot. It hides the slot if visible, otherwise shows it
            // through showTopSlot.
            VideoSlot.MIDDLE -> {
                if (topVisible) {
                    topVisible = false
                    view?.setTopVisible(false)
                } else {
                    showTopSlot()
                }
            }
            VideoSlot.BOTTOM -> {
                // The bottom slot flips independently of the top flag.
                bottomVisible = !bottomVisible
                view?.setBottomVisible(bottomVisible)
            }
        }
    }

    /**
     * Also callable directly to force the top slot on, keeping the flag and the view in step.
     */
    fun showTopSlot() {
        topVisible = true
        view?.setTopVisible(true)
    }
}
