/*
 * Handles a show row's download actions against a DownloadService and keeps the show's
 * downloadStatus in step. startDownload acts only on available or failed shows, checks
 * connectivity and the mobile-data preference first, and reports refusals through the view.
 * cancelDownload and deleteDownload reset the status to AVAILABLE_FOR_DOWNLOAD before calling the
 * service.
 */
package app.showlist

import app.core.ConnectionType
import app.core.ConnectivityState
import app.util.Prefs
import com.torvatec.closer.data.Show
import com.torvatec.closer.show_list.DownloadStatus
import com.richiehawtin.closer.R

class ShowActionsPresenter(private val service: DownloadService, private val view: ShowItemView) {

    fun startDownload(show: Show) {
        when (show.downloadStatus) {
            DownloadStatus.AVAILABLE_FOR_DOWNLOAD, DownloadStatus.DOWNLOAD_FAILURE -> {
                if (ConnectivityState.state == ConnectionType.NO_CONNECTION) {
                    (view as ShowListAdapter).showError(R.string.error_no_connection)
                    return
                }
                // TODO: Use the structured concurrency
                val useMobileData = Prefs.getBoolean("pref_key_downloading_data", false)

                // With the preference off only WIFI passes; with it on, any connected type does.
                if (!useMobileData && ConnectivityState.state != ConnectionType.WIFI) {
                    (view as ShowListAdapter).showError(R.string.error_no_wifi)
                    return
                }
                service.download(show)
                show.downloadStatus = DownloadStatus.DOWNLOADING
                // Polls the service on a new thread, with the first call made at once, then every
                // 500 ms until updateProgress returns false.
                Thread {
                    var next = true
                    while (next) {
                        next = service.updateProgress()
                        Thread.sleep(500)
                    }
                }.start()
            }
            else -> {
            }
        }
    }

    fun cancelDownload(show: Show) {
        show.downloadStatus = DownloadStatus.AVAILABLE_FOR_DOWNLOAD
        service.cancel(show)
    }

    fun deleteDownload(show: Show) {
        show.downloadStatus = DownloadStatus.AVAILABLE_FOR_DOWNLOAD
        service.delete(show)
    }
}
