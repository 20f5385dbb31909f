/*
 * Handles the server reply to a confirmed request. It validates the item and completes the stored
 * intent unless payment is still in progress. It then shows the transaction and passes the item
 * and page to the optional follow-up.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensConfirmItem(private val screens: KspScreens, private val p: JSONObject, private val setelah: ((JSONObject, LinearLayout) -> Unit)?) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val item = j.getJSONObject("item")
            KspContract.integer(item, "id", 1)
            require(item.has("status"))
            // A missing payment or status gives null, which is not in the set, so the intent is
            // completed.
            if (item.optJSONObject("payment")?.optString("status") !in setOf("pending", "created", "processing")) screens.store.completeIntent(p.getString("idempotency_key"))
            val hal = screens.transaction(item, p.getString("idempotency_key"))
            setelah?.invoke(item, hal)
    }
}
