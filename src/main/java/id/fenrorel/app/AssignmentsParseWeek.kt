package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate

/** Parses the week field and, if it is a valid date, reopens the assignments for that week. */
internal class AssignmentsParseWeek(
    private val screens: WorkforceScreens,
    private val week: EditText
) : Function0<Unit> {
    override fun invoke() {
        // Unlike the other date parsers, text that isn't an ISO yyyy-MM-dd date is ignored and
        // nothing opens.
        val parsed = runCatching { LocalDate.parse(week.text.toString()) }
        if (parsed.isSuccess) {
            screens.assignments(parsed.getOrThrow())
        }
    }
}
