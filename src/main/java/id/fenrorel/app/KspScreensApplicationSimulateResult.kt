package id.fenrorel.app

import android.widget.LinearLayout
import kotlin.Pair
import org.json.JSONObject

internal class KspScreensApplicationSimulateResult(
    val result: LinearLayout,
    val screens: KspScreens
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        // Clearing first means rerunning the simulation replaces the old figures instead of
        // stacking them.
        result.removeAllViews()
        val items = listOf(
            Pair("principal", "Pokok"),
            Pair("total_interest", "Total jasa"),
            Pair("total_due", "Total angsuran"),
            Pair("net_disbursed", "Dana bersih")
        )
        // The four totals always render in this fixed order, before the schedule.
        for ((key, label) in items) {
            val k = key
            val l = label
            screens.cardText(result, l, KspRp.rp(KspContract.integer(j, k)))
        }
        for (row in j.records("schedule")) {
            // A missing due_date throws, but a missing fase reads as an empty string and is
            // treated as not a grace row.
            screens.note(
                result,
                "${KspContract.integer(row, "number", 1L)} · ${row.getString("due_date")}" +
                    (if (row.optString("fase") == "tenggang") " · Tenggang" else "") +
                    "\nPokok ${KspRp.rp(KspContract.integer(row, "principal"))} · jasa ${KspRp.rp(KspContract.integer(row, "interest"))}" +
                    "\nTotal ${KspRp.rp(KspContract.integer(row, "total"))} · sisa ${KspRp.rp(KspContract.integer(row, "balance"))}"
            )
        }
    }
}
