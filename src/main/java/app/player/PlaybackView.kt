/*
 * Declares what a player screen must offer its presenter: per-slot state, seek and level, title
 * and media display, controls and top/bottom slot visibility, playback position and elapsed time,
 * and release.
 */
package app.player

import com.torvatec.closer.data.Media
import com.torvatec.closer.data.VideoSlot

/**
 * View driven by ShowPlaybackPresenter
 */
interface PlaybackView {
    fun setSlotState(slot: VideoSlot, state: Int)
    fun setSlotStateAt(slot: VideoSlot, state: Int, seekPosition: Long)
    fun setSlotLevel(slot: VideoSlot, level: Int)
    fun showTitle(title: String)
    fun showMediaList(mediaList: List<Media>)
    fun showMedia(media: Media)
    fun hideControls()
    fun showControls()
    fun pauseAction()
    fun setPosition(position: Long)
    fun seekAllTo(position: Long)
    fun setElapsed(now: Long)
    fun setTopVisible(visible: Boolean)
    fun setBottomVisible(visible: Boolean)
    fun release()
}
