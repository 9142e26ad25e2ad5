/*
 * Holds one onboarding record and its media streams. The date stays as text and becomes a Date
 * only when getParsedDate is called, using a fixed UK-locale pattern that throws ParseException on
 * mismatch.
 */
package com.torvatec.closer.data

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class Onboarding(
    val id: UUID,
    val date: String,
    val size: Long,
    val duration: Long,
    val thumbnail: String,
    val streams: List<com.torvatec.closer.data.Media>
) {

    companion object {
        private val DATE_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy, HH:mm", Locale.UK)
    }

    @Throws(ParseException::class)
    fun getParsedDate(): Date {
        return DATE_FORMAT.parse(date)
    }
}
