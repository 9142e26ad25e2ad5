/*
 * Maps each DownloadStatus ordinal to a case number from 1 to 4, in the order DOWNLOADED,
 * DOWNLOADING, AVAILABLE_FOR_DOWNLOAD, DOWNLOAD_FAILURE; any other status keeps the int default 0.
 */
package app.showlist;

import com.torvatec.closer.show_list.DownloadStatus;

public final class DownloadStatusSwitchMap {
    /**
     * Sized from values().length, so any status ordinal indexes it without a bounds error.
     */
    public static final int[] $SwitchMap$com$torvatec$closer$show_list$DownloadStatus = new int[DownloadStatus.values().length];

    static {
        $SwitchMap$com$torvatec$closer$show_list$DownloadStatus[DownloadStatus.DOWNLOADED.ordinal()] = 1;
        $SwitchMap$com$torvatec$closer$show_list$DownloadStatus[DownloadStatus.DOWNLOADING.ordinal()] = 2;
        $SwitchMap$com$torvatec$closer$show_list$DownloadStatus[DownloadStatus.AVAILABLE_FOR_DOWNLOAD.ordinal()] = 3;
        $SwitchMap$com$torvatec$closer$show_list$DownloadStatus[DownloadStatus.DOWNLOAD_FAILURE.ordinal()] = 4;
    }
}
