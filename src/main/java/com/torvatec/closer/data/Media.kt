/*
 * Holds one audio or video stream of a show and passes it between Android components as a
 * Parcelable. The file on the device is found through MediaStorage from the show's folder on first
 * request and cached in localPath. localPath is also written to the parcel, so a copy keeps the
 * cached path. writeToParcel and MediaCreator must keep the same field order, with the optional
 * slot preceded by a presence flag.
 */
package com.torvatec.closer.data

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import common.android.util.storage.MediaStorage
import java.io.File

data class Media(
    val type: MediaType,
    val title: String?,
    val slot: VideoSlot?,
    val size: Long,
    val uri: String,
    private var localPath: File? = null,
    val testMediaResourceStereo: Int = 0,
    val testMediaResource31: Int = 0
) : Parcelable {
    val canSeek: Boolean
        get() = true

    /**
     * True only for the AUDIO_STEREO slot, and false when slot is null.
     */
    val isMasterAudio: Boolean
        get() = slot == VideoSlot.AUDIO_STEREO

    // Resolves the file inside the show's folder once and caches it.
    fun getLocalFile(context: Context, show: com.torvatec.closer.data.Show): File {
        // Because localPath is a constructor property, filling it changes what equals and hashCode
        // report, and later calls return the cached file even for a different show.
        if (localPath == null) {
            localPath = MediaStorage.Companion.getMediaFile(
                MediaStorage.Companion.getShowDir(MediaStorage.Companion.getRootDir(context), show.title),
                this
            )
        }
        return localPath!!
    }

    fun getLocalUri(context: Context, show: com.torvatec.closer.data.Show): Uri {
        return Uri.fromFile(getLocalFile(context, show))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Media?> =  MediaCreator()
    }

    class MediaCreator : Parcelable.Creator<Media?> {
        override fun createFromParcel(parcel: Parcel): Media {
            return Media(
                MediaType.valueOf(parcel.readString()!!),
                parcel.readString(),
                if (parcel.readInt() != 0) VideoSlot.valueOf(parcel.readString()!!) else null,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readSerializable() as File?,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(i: Int): Array<Media?> {
            return arrayOfNulls(i)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(type.name)
        parcel.writeString(title)
        if (slot != null) {
            parcel.writeInt(1)
            parcel.writeString(slot.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeLong(size)
        parcel.writeString(uri)
        // This is null when the file was never resolved, so the rebuilt object resolves it again
        // on first use.
        parcel.writeSerializable(localPath)
        parcel.writeInt(testMediaResourceStereo)
        parcel.writeInt(testMediaResource31)
    }
}
