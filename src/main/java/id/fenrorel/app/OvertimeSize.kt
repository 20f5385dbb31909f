/*
 * Formats a byte count as megabytes (whole, or with one comma decimal such as 1,572,864 → "1,5
 * MB") or, below 1,048,576 bytes, as kilobytes rounded up with a minimum of 1 KB.
 */
package id.fenrorel.app

import java.util.Locale

object OvertimeSize {
    fun text(bytes: Long): String {
        return if (bytes >= 1_048_576.0) {
            val mb = bytes / 1_048_576.0
            if (mb == mb.toLong().toDouble()) "${mb.toLong()} MB"
            else "%.1f MB".format(Locale.ROOT, mb).replace('.', ',')
        } else {
            "${maxOf(1L, (bytes + 1023) / 1024)} KB"
        }
    }
}
