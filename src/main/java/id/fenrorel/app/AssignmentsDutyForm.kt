/*
 * Turns the person and day selections into roster entries and opens the duty form for them,
 * passing the week's Monday along.
 */
package id.fenrorel.app

import java.time.LocalDate

/** Opens the duty form for the selected employee and day. */
internal class AssignmentsDutyForm(
    private val inputs: RosterInputs,
    private val person: NativeForm.Selection,
    private val date: NativeForm.Selection,
    private val screens: WorkforceScreens,
    private val monday: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        // An index with no matching entry, such as one past the list end, throws
        // IllegalStateException carrying the prompt.
        val employee = inputs.employees.getOrNull(person.index) ?: error("Pilih karyawan.")
        val day = inputs.days.getOrNull(date.index) ?: error("Pilih tanggal.")
        screens.dutyForm(employee, day, monday)
    }
}
