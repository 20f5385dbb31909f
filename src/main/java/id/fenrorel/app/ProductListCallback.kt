/*
 * Lists loan products from the reply's "items" records, each as an option whose tap opens the
 * application screen for that product.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

/** Menampilkan daftar produk pinjaman beserta bunga tahunan dan tenornya. */
internal class ProductListCallback(
    private val screens: KspScreens,
    private val layout: LinearLayout
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val rows = records(j, "items")
        if (rows.isEmpty()) screens.note(layout, "Belum ada produk pinjaman.")
        rows.forEach { p ->
            val rate = KspContract.integer(p, "annual_rate_bps")
            // The tier may be null, in which case no per-product limit is passed.
            val tier = screens.kritis.tier()
            val tenors = KspTenor.pilihan(p, tier?.batasUntuk(p.optLong("id")))
            // With tenor_pilihan present and choices such as 6 and 12, this gives "tenor 6/12
            // bulan"; otherwise tenor_months 12 gives "12 bulan".
            val tenor = (if (p.has("tenor_pilihan") && tenors.isNotEmpty()) "tenor ${tenors.joinToString("/")}" else "${p.getLong("tenor_months")}") + " bulan"
            screens.ui.option(
                layout = layout,
                title = p.getString("name"),
                detail = "${p.getString("method")} · $rate bps per TAHUN · $tenor",
                action = "wallet",
                onTap = ProductApplyAction(screens, p)
            )
        }
    }
}
