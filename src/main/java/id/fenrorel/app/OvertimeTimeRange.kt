/*
 * Validates two HH:mm clock times and turns them into a range with its length in minutes, allowing
 * the range to cross midnight. The constructor is private, so instances come only from parse,
 * which throws IllegalArgumentException for a malformed time or equal start and end.
 */
package id.fenrorel.app

data class OvertimeTimeRange private constructor(
    val start: String,
    val end: String,
    val overnight: Boolean,
    val durationMinutes: Int
) {
    /**
     * A zero hour or minute part is left out, so 90 minutes reads "1 jam 30 menit" and 60 reads "1
     * jam".
     */
    val summary: String
        get() {
            val hours = durationMinutes / 60
            val minutes = durationMinutes % 60
            val duration = listOfNotNull(
                hours.takeIf { it > 0 }?.let { "$it jam" },
                minutes.takeIf { it > 0 }?.let { "$it menit" }
            ).joinToString(" ")
            return "$start — $end${if (overnight) " (+1 hari)" else ""} · $duration"
        }

    companion object {
        /**
         * Accepts only 00:00 through 23:59 with two-digit fields, which lets parseMinutes read
         * fixed positions.
         */
        private val clock = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")

        private fun parseMinutes(value: String): Int {
            require(clock.matches(value)) { "Jam lembur harus berformat HH:mm yang valid." }
            return value.substring(0, 2).toInt() * 60 + value.substring(3, 5).toInt()
        }

        fun parse(start: String, end: String): OvertimeTimeRange {
            val startMinutes = parseMinutes(start)
            val endMinutes = parseMinutes(end)
            require(startMinutes != endMinutes) { "Jam selesai lembur harus berbeda dari jam mulai." }
            // An end before the start means the overtime runs past midnight.
            val overnight = endMinutes < startMinutes
            // Example: 22:00 to 02:00 gives (1440 - 1320) + 120 = 240 minutes.
            val duration = if (overnight) {
                (1440 - startMinutes) + endMinutes
            } else {
                endMinutes - startMinutes
            }
            return OvertimeTimeRange(start, end, overnight, duration)
        }
    }
}
