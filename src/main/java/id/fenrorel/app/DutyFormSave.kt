/*
 * Collects a duty's location rule and its check-in and check-out points from the form, checks that
 * they fit together and sends them through the screens' mutate call. On success it returns to the
 * assignments for the week of the given Monday.
 */
package id.fenrorel.app

import android.widget.CheckBox
import android.widget.EditText
import java.time.LocalDate

/** Validates the location rule and points, then submits the duty. */
internal class DutyFormSave(
    private val mode: NativeForm.Selection,
    private val label: EditText,
    private val lat: EditText,
    private val lng: EditText,
    private val radius: EditText,
    private val same: CheckBox,
    private val endLabel: EditText,
    private val endLat: EditText,
    private val endLng: EditText,
    private val endRadius: EditText,
    private val employee: RosterPerson,
    private val date: LocalDate,
    private val screens: WorkforceScreens,
    private val monday: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        // The mode index maps by position: 0 is office, 1 is field and 2 is free.
        val key = listOf("office", "field", "free")
            .getOrNull(mode.index) ?: error("Pilih aturan lokasi.")
        // Only the field rule sends its own check-in point; office and free send null.
        val incoming = if (key == "field") {
            WorkforceCommands.point(
                label.text.toString(), lat.text.toString(), lng.text.toString(), radius.text.toString()
            )
        } else {
            null
        }
        // A separate check-out point is built whenever the same-place box is unchecked, whatever
        // the rule.
        val outgoing = if (!same.isChecked) {
            WorkforceCommands.point(
                endLabel.text.toString(), endLat.text.toString(),
                endLng.text.toString(), endRadius.text.toString()
            )
        } else {
            null
        }
        // A free rule must keep check-out at the same place; otherwise IllegalArgumentException
        // carries this message.
        require(!(key == "free" && !same.isChecked)) {
            "Mode bebas lokasi tidak memakai titik pulang berbeda."
        }
        val body = WorkforceCommands.duty(
            employee.id, date.toString(), key, incoming, outgoing, same.isChecked
        )
        screens.mutate(
            "/api/v1/schedule/duty", body,
            "${employee.name} • $date\n${mode.view.text}\nMasuk: ${incoming?.getString("label") ?: mode.view.text}\nPulang: ${outgoing?.getString("label") ?: "Tempat yang sama"}",
            DutyFormReload(screens, monday)
        )
    }
}
