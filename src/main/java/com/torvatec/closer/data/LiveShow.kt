/*
 * Holds one live show and passes it between Android components as a Parcelable. writeToParcel and
 * createFromParcel must handle fields in constructor order, and the nullable time is preceded by a
 * presence flag.
 */
package com.torvatec.closer.data

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class LiveShow(
    val title: String,
    val time: Long?,
    val info: String,
    val date: String?,
    private val url: String?,
    val url_master: String,
    val url_mixer_1: String?,
    val url_mixer_2: String?,
    val url_mixer_3: String?,
    val url_mixer_4: String?,
    val thumbnail: String? = null
) : Parcelable {

    companion object {

        /**
         * Formats in London time with UK day and month names, whatever the device's zone and
         * locale.
         */
        @JvmField
        val DATE_FORMAT: SimpleDateFormat =
            SimpleDateFormat("EEE, dd MMM yyyy, HH:mm", Locale.UK).apply {
                timeZone = TimeZone.getTimeZone("Europe/London")
            }

        @JvmField
        val CREATOR  = object : Parcelable.Creator<LiveShow> {

            // Reads in the exact write order, and a flag of 0 means no long follows, so time stays
            // null.
            override fun createFromParcel(p: Parcel): LiveShow {
                return LiveShow(
                    p.readString(),
                    if (p.readInt() != 0) p.readLong() else null,
                    p.readString(),
                    p.readString(), p.readString(), p.readString(),
                    p.readString(), p.readString(), p.readString(), p.readString(),
                    p.readString()
                )
            }

            override fun newArray(i: Int): Array<LiveShow?> = arrayOfNulls(i)
        }
    }

    /**
     * Empty string when date is null.
     */
    val prettyDate: String get() = date ?: ""

    /**
     * True for the exact, case-sensitive placeholder titles or a blank one, so "Coming Soon" gives
     * false.
     */
    fun sanityCheckForComingSoon() = title == "LOCKED" || title == "COMING SOON" || title.isBlank()

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(title)
        // Writes 1 and then the value when time is set, or only 0 when it is not.
        time?.let {
            p.writeInt(1)
            p.writeLong(it)
        } ?: let {
            p.writeInt(0)
        }
        p.writeString(info)
        p.writeString(date)
        p.writeString(url)
        p.writeString(url_master)
        p.writeString(url_mixer_1)
        p.writeString(url_mixer_2)
        p.writeString(url_mixer_3)
        p.writeString(url_mixer_4)
        p.writeString(thumbnail)
    }

    override fun describeContents() = 0
}
