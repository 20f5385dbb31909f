/*
 * Sends a confirmed request. store.intent turns the payload into p, and KspScreensConfirmItem
 * later completes that intent using p's idempotency_key.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensConfirmRequest(private val screens: KspScreens, private val path: String, private val payload: JSONObject, private val setelah: ((JSONObject, LinearLayout) -> Unit)?) : () -> Unit {
    override fun invoke() {
        val p = screens.store.intent(path, payload)
            screens.request(path, p, done = KspScreensConfirmItem(screens, p, setelah))
    }
}
