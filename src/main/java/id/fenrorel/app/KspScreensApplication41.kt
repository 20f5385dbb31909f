package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensApplication41(
    val screens: KspScreens,
    val p: JSONObject,
    val result: LinearLayout
) : () -> Unit {
    /**
     * Each run posts the same parameters; the result handler clears earlier output.
     */
    override fun invoke() {
        screens.request("/loans/simulate", p) { j ->
            KspScreensApplication411(result, screens).invoke(j)
        }
    }
}
