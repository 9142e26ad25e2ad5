package common.android.util.storage

import android.content.Context
import android.net.Uri
import com.torvatec.closer.data.Media
import java.io.File

/**
 * Where downloaded shows are kept: one folder per show under the root, one file per stream.
 */
class MediaStorage {
    companion object {
        fun getRootDir(context: Context): File = File(context.filesDir, "shows")

        fun getShowDir(rootDir: File, title: String): File =
            File(rootDir, title.replace(File.separatorChar, '_'))

        /** Named by the last segment of the stream's URI, so a slot can hold several streams. */
        fun getMediaFile(showDir: File, media: Media): File =
            File(showDir, Uri.parse(media.uri).lastPathSegment!!)
    }
}
