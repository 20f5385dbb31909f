package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensCollectorRenderAction(private val screens: KspScreens, private val b: LinearLayout) : (List<JSONObject>, Int) -> Unit {
    override fun invoke(list: List<JSONObject>, batchLimit: Int) {
        // The batch limit is ignored. The note depends only on whether an offline package
        // exists.
        collectorRender(screens, b, list, if (screens.paket != null) "Paket tugas terbaru dari server; tersimpan terenkripsi untuk kerja offline 24 jam." else "Server lama: tugas langsung dari server (tanpa paket offline).")
    }
}
