/*
 * Declares the playback operations: seeking to a position, pausing, skipping and stopping.
 */
package app.audio

interface PlaybackControls {
    fun seekTo(position: Long)

    fun pause()

    fun skipNext()

    fun skipPrevious()

    fun stop()
}
