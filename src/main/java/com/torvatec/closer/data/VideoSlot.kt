/*
 * Maps JSON slot names to stream slots; Show.activeStreams keeps only the first five, so the
 * IGNORE_ entries are filtered out.
 */
package com.torvatec.closer.data

import com.google.gson.annotations.SerializedName

enum class VideoSlot {
    @SerializedName("top") TOP,
    @SerializedName("middle") MIDDLE,
    @SerializedName("bottom") BOTTOM,
    @SerializedName("audio_android_stereo") AUDIO_STEREO,
    @SerializedName("audio_quad") AUDIO_QUAD,
    @SerializedName("audio_ios_stereo") IGNORE_AUDIO_IOS_STEREO,
    @SerializedName("audio_ios_mix_1") IGNORE_AUDIO_IOS_MIX_1,
    @SerializedName("audio_ios_mix_2") IGNORE_AUDIO_IOS_MIX_2;

    companion object {
        /**
         * Indexes by declaration order, so 3 gives AUDIO_STEREO; any index outside 0..7 throws.
         */
        fun fromIndex(index: Int) = values()[index]
    }
}
