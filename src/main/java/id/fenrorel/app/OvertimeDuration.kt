package id.fenrorel.app

object OvertimeDuration {
    /** Formats milliseconds as m:ss, rounded to the nearest second. */
    fun text(ms: Long): String {
        val total = ((ms + 500L) / 1_000L).coerceAtLeast(0L)
        return "${total / 60L}:${(total % 60L).toString().padStart(2, '0')}"
    }
}
