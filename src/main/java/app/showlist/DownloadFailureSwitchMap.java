/*
 * Maps each DownloadStatus ordinal to a case number: 1 for AVAILABLE_FOR_DOWNLOAD, 2 for
 * DOWNLOAD_FAILURE, and 0 for any other status.
 */
package app.showlist;

import com.torvatec.closer.show_list.DownloadStatus;

public final class DownloadFailureSwitchMap {
    /**
     * Sized from values().length, so every status ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$torvatec$closer$show_list$DownloadStatus = new int[DownloadStatus.values().length];

    static {
        $SwitchMap$com$torvatec$closer$show_list$DownloadStatus[DownloadStatus.AVAILABLE_FOR_DOWNLOAD.ordinal()] = 1;
        $SwitchMap$com$torvatec$closer$show_list$DownloadStatus[DownloadStatus.DOWNLOAD_FAILURE.ordinal()] = 2;
    }
}
