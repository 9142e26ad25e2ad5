package app.util

import app.util.time.ext.hours
import app.util.time.ext.minutes
import java.sql.Timestamp

/** Milliseconds from now until this timestamp; zero or less once it has passed. */
fun Timestamp.millisUntil(): Long = time - System.currentTimeMillis()

/** The time helpers for callers that take them as plain functions. */
object TimeUtils {
    fun millisUntil(timestamp: Timestamp): Long = timestamp.millisUntil()

    fun hours(millis: Long): Int = millis.hours

    fun minutes(millis: Long): Int = millis.minutes
}
