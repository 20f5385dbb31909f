/*
 * Forwards a picked calendar date to historySelected, along with the shared history state.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import java.time.LocalDate
import kotlin.jvm.internal.Ref

internal class HistoryDateSelectedHandler(
    private val details: LinearLayout,
    private val currentDays: Ref.ObjectRef<Map<LocalDate, OwnDay>>,
    private val screens: EmployeeScreens,
    private val loading: Ref.BooleanRef,
    private val historyError: Ref.ObjectRef<String?>,
) : (LocalDate, LocalDate?) -> Unit {
    /**
     * Reads each Ref at call time, so it sees loads that finish later. The second date is ignored.
     */
    override fun invoke(date: LocalDate, unused: LocalDate?) = screens.historySelected(details, currentDays.element, loading.element, historyError.element, date)
}
