package id.fenrorel.app

import org.json.JSONObject

/** Membuka layar pengajuan untuk produk yang dipilih. */
internal class ProductApplyAction(
    private val screens: KspScreens,
    private val p: JSONObject
) : () -> Unit {
    /**
     * Passes the same product JSON it was built with to application.
     */
    override fun invoke() = screens.application(p)
}
