/*
 * Operations a streaming video screen offers: loading a uri, volume, play state, a loading
 * indicator and reset.
 */
package app.player

/**
 * View driven by StreamingVideoPresenter
 */
interface StreamingVideoView {
    fun loadUri(uri: String)
    fun setVolume(volume: Float)
    fun setPlaying(play: Boolean)
    fun getVolume(): Float
    fun showLoading()
    fun hideLoading()
    fun reset()
}
