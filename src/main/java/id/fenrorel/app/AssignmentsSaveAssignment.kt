/*
 * Builds a schedule assignment from the roster and kind selections and sends it through the
 * screens' mutate call, with a readable summary and a reload of the same week afterwards.
 */
package id.fenrorel.app

import android.widget.CheckBox
import java.time.LocalDate

/** Validates the selections and submits a schedule assignment. */
internal class AssignmentsSaveAssignment(
    private val inputs: RosterInputs,
    private val person: NativeForm.Selection,
    private val date: NativeForm.Selection,
    private val kind: NativeForm.Selection,
    private val shifts: List<Shift>,
    private val selected: NativeForm.Selection,
    private val publish: CheckBox,
    private val screens: WorkforceScreens,
    private val monday: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        val employee = inputs.employees.getOrNull(person.index) ?: error("Pilih karyawan.")
        val day = inputs.days.getOrNull(date.index) ?: error("Pilih tanggal.")
        // The kind index maps by position: 0 is shift, 1 is off and 2 is leave; any other index
        // stops with a prompt.
        val mode = listOf("shift", "off", "leave").getOrNull(kind.index)
            ?: error("Pilih penugasan.")
        // Left nullable because off and leave need no shift, but any selected shift's id is still
        // sent.
        val shift = shifts.getOrNull(selected.index)
        val body = WorkforceCommands.assignment(
            employee.id, day.toString(), mode, shift?.id, publish.isChecked
        )
        val label = when (mode) {
            "shift" -> shift!!.label
            "off" -> "Libur"
            else -> "Cuti"
        }
        // The publish box sets both the flag sent in the body and this summary line.
        val state = if (publish.isChecked) "Langsung terlihat karyawan" else "Simpan sebagai draf"
        screens.mutate(
            "/api/v1/schedule/assign", body,
            "${employee.name} • ${employee.number}\n$day\n$label\n$state",
            AssignmentsSaveReload(screens, monday)
        )
    }
}
