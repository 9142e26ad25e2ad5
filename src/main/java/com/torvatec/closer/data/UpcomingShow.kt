/*
 * Gson maps a scheduled show, filling isLiveStreamed from the streamed_live key.
 */
package com.torvatec.closer.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class UpcomingShow(
    val id: UUID,
    val date: String,
    val location: String,
    val title: String,
    @SerializedName("streamed_live") val isLiveStreamed: Boolean
)
