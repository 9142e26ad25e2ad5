/*
 * Holds one show received via Gson and passes it between Android components as a Parcelable.
 * Identity rests on id alone, so equals and hashCode ignore progress and download state. Derived
 * properties pick streams by slot and type. Track lookups convert each track's seconds timestamp
 * to milliseconds before comparing it with a playback position. writeToParcel and CREATOR must
 * write and read the fields in the same order.
 */
package com.torvatec.closer.data

import android.os.Parcel
import android.os.Parcelable
import com.torvatec.closer.show_list.DownloadStatus
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

data class Show(
    val id: UUID,
    val date: String,
    @SerializedName("android_size") val size: Long,
    val duration: Long,
    val title: String,
    val location: String,
    val thumbnail: String,
    val preview: String,
    val tracklist: List<TrackTitle>,
    val streams: List<Media>,
    var percentProgress: Float = 0F,
    var downloadStatus: DownloadStatus = DownloadStatus.AVAILABLE_FOR_DOWNLOAD
 ) : Parcelable {

    /**
     * Compares ids only; a null other yields false because the non-null id never equals null.
     */
    override fun equals(other: Any?) = (other is Show?) && other?.id == id

    val activeStreams: List<Media>
        get() = streams.filter {
            // Keeps the video slots and the two Android audio slots, dropping the iOS ones.
            it.slot in listOf(
                VideoSlot.TOP,
                VideoSlot.MIDDLE,
                VideoSlot.BOTTOM,
                VideoSlot.AUDIO_STEREO,
                VideoSlot.AUDIO_QUAD
            )
        }

    val canSeek: Boolean
        get() = masterAudio.canSeek

    /**
     * Returns the last track in list order that starts strictly before position: with tracks at 0
     * s and 120 s, 150000 ms yields the second track and 0 ms yields null.
     */
    fun getCurrentTrack(position: Long): TrackTitle? = tracklist.findLast {
        TimeUnit.SECONDS.toMillis(it.timestamp) < position
    }

    val durationMillis
        get() = duration * 1000

    /**
     * The flag lives on each TrackTitle, so setting hasOverlayShown drops that track from later
     * results.
     */
    fun getLastUnplayedTracks(position: Long): List<TrackTitle> = tracklist.filter {
        TimeUnit.SECONDS.toMillis(it.timestamp) < position && !it.hasOverlayShown
    }

    val masterAudio: Media
        get() = streams.first { it.type == MediaType.AUDIO && it.slot == VideoSlot.AUDIO_STEREO}

    val mixerAudio: Media
        get() = streams.first { it.slot == VideoSlot.AUDIO_QUAD }

    val isAvailable: Boolean
        get() = size > 0 && title.isNotBlank()

    override fun toString() =
        """Show(id=$id, date=$date, size=$size, duration=$duration, title=$title, location=$location, thumbnail=$thumbnail, preview=$preview, tracklist=$tracklist, streams=$streams, percentProgress=$percentProgress, downloadStatus=$downloadStatus)"""

    override fun hashCode() = id.hashCode()

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeSerializable(id)
            writeString(date)
            writeLong(size)
            writeLong(duration)
            writeString(title)
            writeString(location)
            writeString(thumbnail)
            writeString(preview)
            // Each list is prefixed by its size so createFromParcel knows how many elements to
            // read back.
            writeInt(tracklist.size)
            tracklist.forEach { it.writeToParcel(this, 0) }
            writeInt(streams.size)
            streams.forEach { it.writeToParcel(this, 0) }
            writeFloat(percentProgress)
            // Stored by name; valueOf throws on read if the name matches no constant.
            writeString(downloadStatus.name)
        }
    }

    companion object {

        val DATE_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy, HH:mm", Locale.UK)

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable machinery looks
         * up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Show> = object : Parcelable.Creator<Show> {

            override fun createFromParcel(parcel: Parcel) = Show(
                parcel.readSerializable() as UUID,
                parcel.readString(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                (0 until parcel.readInt()).map {
                    TrackTitle.createFromParcel(parcel)
                },
                (0 until parcel.readInt()).map {
                    Media.CREATOR.createFromParcel(parcel)!!
                },
                parcel.readFloat(),
                DownloadStatus.valueOf(parcel.readString())
            )

            override fun newArray(size: Int): Array<Show?> = arrayOfNulls(size)
        }
    }
}
