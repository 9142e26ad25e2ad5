/*
 * Gson envelope pairing a success flag with the list of upcoming shows.
 */
package com.torvatec.closer.data

data class UpcomingShowsResponse(val success: Boolean, val payload: ArrayList<UpcomingShow>)
