package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensApplicationKirimAgunan(
    val daftar: List<KspAgunan.Baris>,
    val screens: KspScreens
) : (JSONObject, LinearLayout) -> Unit {
    override fun invoke(item: JSONObject, hal: LinearLayout) {
        // No collateral request is sent when the list is empty; otherwise the rows go to the id
        // read from the returned item.
        if (daftar.isNotEmpty()) {
            screens.kirimAgunan(hal, KspContract.integer(item, "id", 1L), daftar)
        }
    }
}
