/*
 * Keeps a TracklistScrollListener as its view and has no members beyond that.
 */
package app.tracklist

class TracklistPresenter(val view: TracklistScrollListener) {

}
