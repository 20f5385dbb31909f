/*
 * Formats work tasks for display with an Indonesian locale: ordering, day labels, hour ranges,
 * priority labels, notes and timestamps.
 */
package id.fenrorel.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TaskPresentation {
    private val locale = Locale("id", "ID")

    /**
     * Orders by date, then tasks with a start before those without, then start and end times with
     * missing ones last, then id and employee as tie-breaks; a malformed time string makes
     * LocalTime.parse throw.
     */
    fun chronological(tasks: List<WorkTask>): List<WorkTask> =
        tasks.sortedWith(
            compareBy<WorkTask> { it.date }
                .thenBy { it.start == null }
                .thenBy { it.start?.let(LocalTime::parse) ?: LocalTime.MAX }
                .thenBy { it.end?.let(LocalTime::parse) ?: LocalTime.MAX }
                .thenBy { it.id }
                .thenBy { it.employee ?: 0L },
        )

    /**
     * Notes count only when they are a string that is non-blank after trimming.
     */
    fun instructions(task: WorkTask): String? =
        (task.raw.opt("notes") as? String)?.trim()?.takeIf { it.isNotEmpty() }

    fun day(date: LocalDate, abbreviated: Boolean = false): String =
        date.format(
            DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy".let { if (abbreviated) "EEE, d MMM yyyy" else it }, locale),
        )

    /**
     * With only a start, an own task shows a placeholder end ("saat lapor") while other tasks show
     * just the start.
     */
    fun hours(task: WorkTask): String {
        val start = task.effectiveStart
        val end = task.effectiveEnd
        return when {
            start != null && end != null -> "$start – $end"
            start != null && task.ownTask -> "$start – (saat lapor)"
            start != null -> "Mulai $start"
            end != null -> "Sampai $end · mulai belum diatur"
            else -> "Waktu belum ditentukan"
        }
    }

    /**
     * A missing or unrecognised priority falls back to the normal label.
     */
    fun priority(task: WorkTask) = when (task.raw.optString("priority")) {
        "tinggi" -> "Prioritas tinggi"
        "rendah" -> "Prioritas rendah"
        else -> "Prioritas normal"
    }

    /**
     * Tries an offset timestamp converted into the zone, then a local one with a space separator
     * turned into 'T'; if both fail, the input is returned unchanged.
     */
    fun timestamp(value: String, zone: ZoneId): String {
        val zoned = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value.replace(' ', 'T')) }.getOrNull()
            ?: return value
        return zoned.format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", locale))
    }
}
