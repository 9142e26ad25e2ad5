/*
 * Pairs a track title with its start offset in seconds and parcels both fields. hasOverlayShown is
 * declared outside the constructor, so equality, hashing and the parcel leave it out, and it comes
 * back false after unparcelling.
 */
package com.torvatec.closer.data

import android.os.Parcel
import android.os.Parcelable

data class TrackTitle(
    val timestamp: Long,
    val title: String
): Parcelable {

    companion object CREATOR : Parcelable.Creator<TrackTitle> {
        override fun createFromParcel(parcel: Parcel) = TrackTitle(
            parcel.readLong(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<TrackTitle?> = arrayOfNulls(size)
    }

    var hasOverlayShown = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeLong(timestamp)
            writeString(title)
        }
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean =
        this === other || other is TrackTitle && timestamp == other.timestamp && title == other.title

    /**
     * Combines the same two fields that equals compares, so equal tracks hash alike.
     */
    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    override fun toString() =
        """TrackTitle(timestamp=$timestamp, title=$title)"""
}
