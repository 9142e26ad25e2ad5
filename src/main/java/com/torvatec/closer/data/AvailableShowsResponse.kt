/*
 * A success flag and an optional list of shows that may be null.
 */
package com.torvatec.closer.data

import java.util.ArrayList

data class AvailableShowsResponse(
    val success: Boolean,
    val payload: ArrayList<Show>?
)
