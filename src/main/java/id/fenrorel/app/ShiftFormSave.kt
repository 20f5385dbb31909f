/*
 * Builds the save request for a shift form and sends it. It reads the text fields and checkboxes
 * and passes them to WorkforceCommands.shift, with the id only when editing. When editing, it
 * copies the old shift's color and tolerance into the body. It then hands the body, a readable
 * summary and a ShiftsReload callback to screens.mutate.
 */
package id.fenrorel.app

import android.widget.CheckBox
import android.widget.EditText

import org.json.JSONObject

internal class ShiftFormSave(
    private val name: EditText,
    private val code: EditText,
    private val start: EditText,
    private val end: EditText,
    private val breakMinutes: EditText,
    private val overnight: CheckBox,
    private val active: CheckBox,
    private val shift: Shift?,
    private val screens: WorkforceScreens
) : () -> Unit {
    override fun invoke() = with(WorkforceCommands) {
        val body: JSONObject = shift(
            name.text.toString(),
            code.text.toString(),
            start.text.toString(),
            end.text.toString(),
            breakMinutes.text.toString().toInt(),
            overnight.isChecked,
            active.isChecked,
            shift?.id
        )
        // Pertahankan nilai warna dan toleransi yang sudah ada pada shift lama.
        shift?.raw?.let { old ->
            listOf("color", "tolerance").forEach { field ->
                if (old.has(field)) body.put(
                    field,
                    if (field == "tolerance" && !old.isNull(field)) Wire.long(old, field) else old.get(field)
                )
            }
        }
        // The summary reads like "Pagi\n07:00–15:00 • hari berikutnya\nIstirahat 60 menit"; the
        // marker appears only when the overnight box is checked.
        screens.mutate("/api/v1/schedule/shifts/save", body, "${body.getString("name")}\n${body.getString("start_time")}–${body.getString("end_time")}${if (overnight.isChecked) " • hari berikutnya" else ""}\nIstirahat ${body.getInt("break_min")} menit", ShiftsReload(screens))
    }
}
