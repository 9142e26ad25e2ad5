package app.player

import app.tracklist.TracklistPresenter
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.MediaType
import com.torvatec.closer.data.Show
import com.torvatec.closer.data.VideoSlot

/**
 * Presents show playback state to a [PlaybackView]
 */

class ShowPlaybackPresenter(var view: PlaybackView?,
                            val show: Show,
                            val tracklistPresenter: TracklistPresenter) {

    /**
     * Told when a slot page's video has loaded (index is the page in that slot).
     */
    interface VideoSlotListener {
        fun onVideoReady(slot: VideoSlot, index: Int)
        fun onVideoSync(slot: VideoSlot, index: Int, state: Long)
    }

    /**
     * Both slots start visible. These flags mirror the last visibility sent to the view.
     */
    private var topVisible = true
    private var bottomVisible = true

    /**
     * Audio position in milliseconds.
     */
    var position: Long = 0

    lateinit var audio: Media

    /**
     * A page whose video has loaded plays and is synced to the audio position.
     */
    var listener: VideoSlotListener? = object : VideoSlotListener {
        override fun onVideoReady(slot: VideoSlot, index: Int) {
            view?.setSlotState(slot, index)
        }

        override fun onVideoSync(slot: VideoSlot, index: Int, state: Long) {
            view?.setSlotStateAt(slot, index, state)
        }
    }

    /**
     * The audio position that videos are synced to.
     */
    val currentState: Long
        get() = position

    /**
     * Brings every video to the current audio position.
     */
    fun update() {
        view?.setElapsed(position)
    }

    /**
     * Every page of the slot plays and is synced to the audio position, so a page dragged in is
     * in step.
     */
    fun setSlotState(slot: VideoSlot) {
        show.activeStreams.filter { it.type == MediaType.VIDEO && it.slot == slot }.indices.forEach {
            listener?.onVideoReady(slot, it)
            listener?.onVideoSync(slot, it, currentState)
        }
    }

    fun onSlotLongClick(slot: VideoSlot) {

    }

    fun onSlotReleased(slot: VideoSlot) {

    }

    fun onSlotClick(slot: VideoSlot) {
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
            else -> {}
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
