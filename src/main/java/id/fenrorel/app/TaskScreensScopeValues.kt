/*
 * Applies the picker's result: it replaces the shared scope values, rebuilds the employee id set
 * and updates the summary with a count and a scope noun.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class TaskScreensScopeValues(
    private val scopeValues: LinkedHashSet<Any>,
    private val ids: LinkedHashSet<Long>,
    private val scopeType: Ref.ObjectRef<String>,
    private val summary: TextView
) : (Set<Any>) -> Unit {
    override fun invoke(values: Set<Any>) {
        scopeValues.clear()
        scopeValues.addAll(values)
        ids.clear()
        // Only employee scope fills ids, and only Long values count; other scopes leave ids empty.
        if (scopeType.element == "employees") values.filterIsInstance<Long>()
            .forEach(ids::add)
        summary.text = "${scopeValues.size} ${
            when (scopeType.element) {
                "employees" -> "karyawan"; "office" -> "kantor"
                "department" -> "departemen"; else -> "jabatan"
            }
        } dipilih"
    }
}
