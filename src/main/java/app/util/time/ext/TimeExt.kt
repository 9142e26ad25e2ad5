package app.util.time.ext

import java.util.concurrent.TimeUnit

/** Whole hours in this many milliseconds. */
val Long.hours: Int
    get() = TimeUnit.MILLISECONDS.toHours(this).toInt()

/** Minutes left over after the whole hours, 0 to 59. */
val Long.minutes: Int
    get() = (TimeUnit.MILLISECONDS.toMinutes(this) % TimeUnit.HOURS.toMinutes(1)).toInt()
