/*
 * Receives the scroll fraction that TracklistScrollListener.onScrolled computes as offset over
 * scrollable range.
 */
package app.tracklist

interface ScrollListener {
    fun onScrollPercent(percent: Float)

}
