/*
 * Display operations the presenter calls for loading, errors, the show list and each show's
 * download state.
 */
package app.showlist

import com.torvatec.closer.data.Show

interface ShowListView {
    fun showLoading()
    fun showErrorResId(errorResId: Int)
    fun showErrorMessage(message: String?)
    fun showShows(shows: ArrayList<Show>)
    fun hideLoading()
    fun showDownloaded(show: Show)
    fun showAvailableForDownload(show: Show)
    fun showDownloading(show: Show)
}
