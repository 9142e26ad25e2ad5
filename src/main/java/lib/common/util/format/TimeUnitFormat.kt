package lib.common.util.format

/** A countdown unit as text; empty when nothing of it is left (zero or less). */
fun Int.formatTimeUnit(): String = if (this > 0) toString() else ""
