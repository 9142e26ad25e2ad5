/*
 * Holds the stream uri, a playing flag and a volume for a StreamingVideoView, and logs the uri
 * when constructed.
 */
package app.player

import android.util.Log

/**
 * presents data to view
 */
class StreamingVideoPresenter(var view: StreamingVideoView,
                              val uri: String) {

    var playing: Boolean = true
    var volume: Float = -1f

    /**
     * A negative volume, such as the starting -1, means none has been set.
     */
    val hasVolume: Boolean
        get() {
            return volume >= 0
        }


    init {
        Log.d(TAG, "Streaming url: $uri")
    }

    fun onStop() {
    }

    companion object {
        private const val TAG = "StreamingVideoPresenter"
    }
}
