package common.util

import app.util.time.ext.hours
import app.util.time.ext.minutes

/**
 * Formats a position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
fun formatTimestamp(millis: Long): String {
    val seconds = millis / 1000 % 60
    return if (millis.hours > 0) "%d:%02d:%02d".format(millis.hours, millis.minutes, seconds)
    else "%d:%02d".format(millis.minutes, seconds)
}
