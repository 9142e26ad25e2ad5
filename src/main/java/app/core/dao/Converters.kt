/*
 * Converts values Room cannot store directly into strings and back. Lists of TrackTitle and Media
 * become Gson JSON, UUIDs their text form, and DownloadStatus its toString text. Room pairs each
 * writer with its reader per column type, and the list and UUID converters pass null through as
 * null.
 */
package app.core.dao

import androidx.room.TypeConverter
import com.torvatec.closer.data.Media
import com.torvatec.closer.data.TrackTitle
import com.torvatec.closer.show_list.DownloadStatus
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

class Converters {
    @TypeConverter
    fun stringToJsonList(value: String?): List<TrackTitle>? {
        return value?.let { Gson().fromJson<List<TrackTitle>>(it, TrackTitleListReadType().type) }
    }

    @TypeConverter
    fun jsonToStringList(value: List<TrackTitle>?): String? {
        return value?.let { Gson().toJson(it, TrackTitleListWriteType().type) }
    }

    @TypeConverter
    fun stringToMediaList(value: String?): List<Media>? {
        return value?.let { Gson().fromJson<List<Media>>(it, MediaListReadType().type) }
    }

    @TypeConverter
    fun mediaToStringList(value: List<Media>?): String? {
        return value?.let { Gson().toJson(it, MediaListWriteType().type) }
    }

    @TypeConverter
    fun fromUuid(uuid: UUID?): String? = uuid?.toString()

    @TypeConverter
    fun toUuid(uuid: String?): UUID? = uuid?.let { UUID.fromString(it) }

    @TypeConverter
    fun fromDownloadStatus(status: DownloadStatus?): String = status.toString()

    @TypeConverter
    fun toDownloadStatus(status: String): DownloadStatus {
        return when(status) {
            "DOWNLOADING" -> DownloadStatus.DOWNLOADING
            "DOWNLOADED" -> DownloadStatus.DOWNLOADED
            "DOWNLOAD_FAILURE" -> DownloadStatus.DOWNLOAD_FAILURE
            else -> DownloadStatus.AVAILABLE_FOR_DOWNLOAD
        }
    }

    /**
     * Subclassing TypeToken keeps the generic List element type at runtime, so Gson can read and
     * write typed lists.
     */
    class TrackTitleListReadType : TypeToken<List<TrackTitle>>() {}

    class TrackTitleListWriteType : TypeToken<List<TrackTitle>>() {}

    class MediaListReadType : TypeToken<List<Media>>() {}

    class MediaListWriteType : TypeToken<List<Media>>() {}
}
