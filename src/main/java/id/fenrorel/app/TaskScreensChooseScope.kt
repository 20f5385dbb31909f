/*
 * Reacts to a new recipient scope choice. It turns the selected index into a scope type and builds
 * value and label pairs for that type from the people or target lists. It then either clears the
 * selection for "all" or hands the options to a recipient picker. The type Ref and the value set
 * are shared with the picker's callback.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class TaskScreensChooseScope(
    private val scope: NativeForm.Selection,
    private val scopeType: Ref.ObjectRef<String>,
    private val scopeValues: LinkedHashSet<Any>,
    private val people: List<JSONObject>,
    private val targets: JSONObject,
    private val summary: TextView,
    private val screens: TaskScreens,
    private val ids: LinkedHashSet<Long>
) : () -> Unit {
    override fun invoke() {
        // The list order must match the selection's options; index 2 gives "position".
        val nextType: String = listOf(
            "employees",
            "department",
            "position",
            "office",
            "all"
        )[scope.index]
        // Earlier picks survive only when the same type is chosen again.
        if (nextType != scopeType.element) scopeValues.clear()
        scopeType.element = nextType
        val options = when (scopeType.element) {
            "employees" -> people.mapNotNull {
                NotificationContract.id(it.opt("id"))
                    ?.let { value -> value to "${label(it, "name")} · ${label(it, "department", fallback = "")}" }
            }

            "office" -> records(targets, "offices").mapNotNull {
                NotificationContract.id(it.opt("id"))?.let { value -> value to label(it, "name") }
            }

            "all" -> emptyList<Pair<Any, String>>()
            else -> targets.optJSONArray(if (scopeType.element == "department") "departments" else "positions")
                ?.let { values -> (0 until values.length()).map { index -> values.getString(index) to values.getString(index) } }
                .orEmpty()
        }
        if (scopeType.element == "all") {
            scopeValues.clear(); summary.text = "Semua karyawan · jumlah akan diperiksa server"
        } else screens.selectRecipients(options, scopeValues, TaskScreensScopeValues(scopeValues, ids, scopeType, summary))
    }
}
