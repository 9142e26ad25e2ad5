/*
 * Downloads a show's active streams to their local files, one background thread per show, and
 * tracks each show as a Download in a shared list. The worker thread writes only its Download's
 * volatile status, message and progress fields, while cancel sets its cancelled flag.
 * updateProgress has to be polled: it reads those fields, records each changed status in
 * ShowRepository and posts reports to the presenter on the main thread. cancel and delete remove
 * the show's folder and mark the show AVAILABLE_FOR_DOWNLOAD again.
 */
package app.showlist

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.core.NotificationHelper
import app.core.dao.ShowRepository
import com.torvatec.closer.data.Show
import com.torvatec.closer.show_list.DownloadStatus
import common.android.util.storage.MediaStorage
import org.koin.core.KoinComponent
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Downloads every active stream of a show into its local file, each show on its own thread.
 * updateProgress, polled by ShowActionsPresenter, hands progress and outcome to the presenter on
 * the main thread and records the status in ShowRepository.
 */
class DownloadService(private val context: Context) : KoinComponent {

    var presenter: ShowListPresenter? = null

    private val notificationHelper: NotificationHelper by lazy(LazyServiceFactory(getKoin(), null, null, null))
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The list is copy-on-write, so updateProgress and cancel can iterate over it while download
     * adds entries from another thread.
     */
    private val downloads = CopyOnWriteArrayList<Download>()
    private var finished = 0

    private inner class Download(val show: Show) : Runnable {
        private val files = show.activeStreams.map { it to it.getLocalFile(context, show) }
        @Volatile var status = DownloadStatus.DOWNLOADING
        @Volatile var message: String? = null
        @Volatile var cancelled = false
        /** Set once its outcome has been reported. */
        var over = false
        @Volatile private var filesDone = 0
        @Volatile private var fileFraction = 0f
        /**
         * These hold the last percent and status passed on by updateProgress. Their starting
         * values of -1 and null make the first poll both report and record.
         */
        var reportedPercent = -1
        var recordedStatus: DownloadStatus? = null

        /**
         * The percent is whole files done plus the fraction of the current file, divided by the
         * file count. With 4 files, 2 done and the third at 0.5, (2 + 0.5) * 100 / 4 = 62.5, which
         * truncates to 62. A show with no active streams counts as 100.
         */
        val percent: Int
            get() = if (files.isEmpty()) 100 else ((filesDone + fileFraction) * 100 / files.size).toInt()

        override fun run() {
            try {
                for ((media, file) in files) {
                    file.parentFile?.mkdirs()
                    // Data is written to a .part file first and is renamed to the target name only
                    // after the read loop ends without a cancel.
                    val part = File(file.path + ".part")
                    val connection = URL(media.uri).openConnection() as HttpURLConnection
                    try {
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            throw IOException("HTTP ${connection.responseCode} for ${media.uri}")
                        }
                        // contentLength is -1 when the server gives no length. In that case
                        // fileFraction stays 0 until the file completes.
                        val length = connection.contentLength.toFloat()
                        var read = 0L
                        connection.inputStream.use { input ->
                            part.outputStream().use { output ->
                                val buffer = ByteArray(16 * 1024)
                                var n = input.read(buffer)
                                // The cancelled flag is checked after each 16 KiB read, so a
                                // cancel stops the copy at the next buffer.
                                while (n >= 0 && !cancelled) {
                                    output.write(buffer, 0, n)
                                    read += n
                                    if (length > 0) fileFraction = minOf(1f, read / length)
                                    n = input.read(buffer)
                                }
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                    if (cancelled) break
                    if (!part.renameTo(file)) throw IOException("Cannot store $file")
                    fileFraction = 0f
                    filesDone++
                }
                if (!cancelled) status = DownloadStatus.DOWNLOADED
            } catch (e: Exception) {
                message = e.message
                status = DownloadStatus.DOWNLOAD_FAILURE
            }
            // cancel() has removed the files already, and a new download may have begun since.
            if (!cancelled && status == DownloadStatus.DOWNLOAD_FAILURE) removeFiles(show)
        }
    }

    fun download(show: Show) {
        val download = Download(show)
        downloads.add(download)
        Thread(download, "download-${show.id}").start()
    }

    /**
     * Reports each download whose status or whole percent changed since the last call; a finished
     * or failed one is reported once more and then left. Returns whether any download is running.
     */
    @Synchronized
    fun updateProgress(): Boolean {
        for (download in downloads) {
            if (download.over) continue
            val status = download.status
            val percent = if (status == DownloadStatus.DOWNLOADED) 100 else download.percent
            // A running download is skipped while its whole percent is unchanged; a change of
            // status is always reported.
            if (status == DownloadStatus.DOWNLOADING && percent == download.reportedPercent) continue
            download.reportedPercent = percent
            // Once a download is DOWNLOADED or failed, this report is its last, since over makes
            // later polls skip it.
            download.over = status != DownloadStatus.DOWNLOADING
            if (status != download.recordedStatus) {
                download.recordedStatus = status
                ShowRepository.updateShowStatus(status, download.show.id)
            }
            val show = download.show
            // The report is posted to the main thread and dropped there if the download was
            // cancelled in the meantime.
            mainHandler.post {
                if (!download.cancelled) {
                    presenter?.updateDownloadStatus(show, status, download.message)
                    // Set after the report, as the presenter restarts a downloading show from zero.
                    show.percentProgress = percent.toFloat()
                    if (status == DownloadStatus.DOWNLOADED) {
                        notificationHelper.showNotification(CHANNEL_ID, show.title, ++finished)
                    }
                }
            }
        }
        // Returns true while any listed download has not yet reported its outcome; once this is
        // false, the caller can stop polling.
        return downloads.any { !it.over }
    }

    @Synchronized
    fun cancel(show: Show) {
        downloads.filter { it.show == show }.forEach {
            it.cancelled = true
            downloads.remove(it)
        }
        removeFiles(show)
        ShowRepository.updateShowStatus(DownloadStatus.AVAILABLE_FOR_DOWNLOAD, show.id)
    }

    fun delete(show: Show) {
        removeFiles(show)
        ShowRepository.updateShowStatus(DownloadStatus.AVAILABLE_FOR_DOWNLOAD, show.id)
    }

    fun unbind() {
        presenter = null
    }

    private fun removeFiles(show: Show) {
        MediaStorage.getShowDir(getStoredDownloads(context), show.title).deleteRecursively()
    }

    companion object {
        private const val CHANNEL_ID = "show_download_channel_id"

        /**
         * The folder every show's downloads are kept under.
         */
        fun getStoredDownloads(context: Context): File = MediaStorage.getRootDir(context)

        fun isDownloaded(folder: File, show: Show): Boolean {
            val showDir = MediaStorage.getShowDir(folder, show.title)
            // Returns true only if the file of every active stream exists in the show's folder; a
            // show with no active streams counts as downloaded.
            return show.activeStreams.all { MediaStorage.getMediaFile(showDir, it).exists() }
        }
    }
}
