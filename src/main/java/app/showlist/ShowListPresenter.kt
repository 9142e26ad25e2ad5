/*
 * Presenter that passes loader callbacks and per-show download status changes to an optional
 * ShowListView. It hides the loading indicator once shows or an error arrive, and it writes each
 * new status onto the Show itself.
 */
package app.showlist

import android.util.Log
import app.core.ShowLoader
import com.torvatec.closer.data.Show
import com.torvatec.closer.show_list.DownloadStatus

class ShowListPresenter(
	view: ShowListView?,
	val interactor: ShowLoader
) : ShowLoader.ShowLoadCallback, ShowItemActions {
	var view: ShowListView? = null

	override fun reportProgress(percentProgress: Int) {
		// Progress updates are not shown in the list.
	}

	override fun reportShows(list: ArrayList<Show>) {
		view?.hideLoading()
		view?.showShows(list)
	}

	/**
	 * The text message takes priority over the resource id; if both are null, loading is hidden
	 * but no error is shown.
	 */
	override fun reportError(errorMsg: String?, errorResId: Int?) {
		Log.w(TAG, "onAvailableShowsFailed: $errorMsg")
		view?.hideLoading()
		if (errorMsg != null) {
			view?.showErrorMessage(errorMsg)
		} else if (errorResId != null) {
			view?.showErrorResId(errorResId)
		}
	}

	fun updateDownloadStatus(
		show: Show,
		status: DownloadStatus,
		message: String?
	) {
		// The old status is captured before it is overwritten so a repeated DOWNLOAD_FAILURE shows
		// its message only once; FAILURE followed by FAILURE shows one message.
		val prevStatus = show.downloadStatus
		show.downloadStatus = status
		when (status) {
			DownloadStatus.AVAILABLE_FOR_DOWNLOAD -> view?.showAvailableForDownload(show)
			DownloadStatus.DOWNLOADING -> {
				// Resets progress so a restarted download does not carry over the previous
				// percentProgress.
				show.percentProgress = 0f
				view?.showDownloading(show)
			}
			DownloadStatus.DOWNLOADED -> view?.showDownloaded(show)
			DownloadStatus.DOWNLOAD_FAILURE -> {
				if (status != prevStatus) {
					view?.showErrorMessage(message)
				}
				// After any failure the item is displayed as available for download again, whether
				// or not the message was shown.
				view?.showAvailableForDownload(show)
			}
			else -> {
			}
		}
	}

	companion object {
		private const val TAG = "ShowListPresenter"
	}

	/**
	 * Property initializers and init blocks run in declaration order, so this runs after view is
	 * set to null and leaves the constructor argument in place.
	 */
	init {
		this.view = view
	}
}
