/*
 * Reads two dates from text fields and rejects identical ones. It then asks for confirmation, and
 * TaskScreensCopyConfirm sends the actual request.
 */
package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate

internal class TaskScreensCopyDay(
    private val from: EditText,
    private val to: EditText,
    private val screens: TaskScreens
) : () -> Unit {
    override fun invoke() {
        // The text must be in ISO yyyy-MM-dd form, or parsing throws DateTimeParseException.
        val start = LocalDate.parse(from.text.toString())
        val end = LocalDate.parse(to.text.toString())
        if (start == end) throw IllegalArgumentException("Pilih tanggal tujuan yang berbeda.")
        screens.ui.confirm(
            "Salin semua tugas aktif?", "$start → $end\nStatus penerima dimulai dari awal.",
            "Salin", TaskScreensCopyConfirm(screens, start, end),
        )
    }
}
