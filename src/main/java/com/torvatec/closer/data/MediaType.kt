/*
 * Lists the two stream kinds, read by Gson from "audio" and "video".
 */
package com.torvatec.closer.data

import com.google.gson.annotations.SerializedName

enum class MediaType {
    @SerializedName("audio") AUDIO,
    @SerializedName("video") VIDEO
}
