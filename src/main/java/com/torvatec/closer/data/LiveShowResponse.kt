/*
 * A success flag paired with a non-null list of live shows.
 */
package com.torvatec.closer.data

import java.util.ArrayList

data class LiveShowResponse(
    val success: Boolean,
    val payload: ArrayList<LiveShow>
)
