package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensApplicationSimulate(
    val screens: KspScreens,
    val p: JSONObject,
    val result: LinearLayout
) : () -> Unit {
    /**
     * Each run posts the same parameters; the result handler clears earlier output.
     */
    override fun invoke() {
        screens.request("/loans/simulate", p) { j ->
            KspScreensApplicationSimulateResult(result, screens).invoke(j)
        }
    }
}
