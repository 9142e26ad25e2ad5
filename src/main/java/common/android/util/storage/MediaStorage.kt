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

        /**
         * Named by the stream's slot (its type when it has none), keeping the extension of its URI.
         */
        fun getMediaFile(showDir: File, media: Media): File {
            val name = (media.slot?.name ?: media.type.name).toLowerCase()
            val ext = Uri.parse(media.uri).lastPathSegment?.substringAfterLast('.', "") ?: ""
            return File(showDir, if (ext.isEmpty()) name else "$name.$ext")
        }
    }
}
