package id.fenrorel.app

import org.json.JSONObject

/** Tier anggota dari GET /anggota/tier: riwayat lunas, tier berikutnya, dan batas per produk. */
class KspTier(
    val nama: String?,
    val kode: String?,
    val siklusLunas: Long,
    val telatMaksHari: Long,
    val berikut: String?,
    private val batas: Map<Long, Batas>,
) {
    /** A null limit means the tier does not cap that value. */
    class Batas(val plafonMaks: Long?, val tenorMaks: Int?)

    fun batasUntuk(productId: Long): Batas? = batas[productId]

    companion object {
        fun parse(j: JSONObject): KspTier {
            val t = kspbItem(j)
            return KspTier(
                t.str("nama"), t.str("kode"), t.int("siklus_lunas", 0), t.int("telat_maks_hari", 0), t.str("berikut"),
                t.records("batas").associate { b ->
                    b.int("product_id", 1) to Batas(b.intOrNull("plafon_maks"), b.intOrNull("tenor_maks")?.toInt())
                },
            )
        }
    }
}
