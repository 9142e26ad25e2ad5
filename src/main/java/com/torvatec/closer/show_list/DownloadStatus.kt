/*
 * Download states a show can be in, set on each listed show.
 */
package com.torvatec.closer.show_list

enum class DownloadStatus {
  DOWNLOADED,
  DOWNLOADING,
  AVAILABLE_FOR_DOWNLOAD,
  DOWNLOAD_FAILURE
}
