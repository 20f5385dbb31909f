package id.fenrorel.app

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Jam HP untuk catatan lapangan: ISO-8601 dengan offset zona, tanpa pecahan detik. */
object KspTime {
    /** For example 2026-07-16T08:30:00+07:00; UTC is written +00:00, never Z. */
    val WIRE = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[+-]\\d{2}:\\d{2}")

    fun now(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))
}
