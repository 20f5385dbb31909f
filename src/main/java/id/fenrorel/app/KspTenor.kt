package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

/** Aturan pilihan tenor pinjaman. */
object KspTenor {

    /**
     * Daftar tenor yang boleh dipilih, sudah mempertimbangkan batas tier.
     * Sumber: tenor_pilihan dari produk, atau 1..tenor_months bila kosong,
     * lalu difilter tenorMaks tier. Nilai <= 0 ditolak.
     */
    fun pilihan(product: JSONObject, batas: KspTier.Batas? = null): List<Int> {
        val maks = product.optInt("tenor_months", 0)
        val raw = product.opt("tenor_pilihan")
        // An unparseable string gives null, so the fallback applies.
        val arr: JSONArray? = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { JSONArray(raw) }.getOrNull()
            else -> null
        }
        // Accepts numbers or numeric strings, drops others and values <= 0, then dedupes and
        // sorts: [12,"6",6,0] gives [6,12]. Empty falls back to 1..tenor_months, or an empty list
        // when that is 0.
        val angka = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            when (val x = arr!!.opt(i)) {
                is Number -> x.toInt()
                is String -> x.toIntOrNull()
                else -> null
            }
        }.filter { it > 0 }.distinct().sorted()
            .ifEmpty { if (maks > 0) (1..maks).toList() else emptyList() }

        // Potong oleh batas tenor tier.
        return batas?.tenorMaks?.let { tenorMaks -> angka.filter { it <= tenorMaks } } ?: angka
    }

    /** Validasi ganda: tenor valid + plafon tier tidak terlampaui. */
    fun periksa(product: JSONObject, tenor: Long, principal: Long, batas: KspTier.Batas?) {
        val daftar = pilihan(product, batas)
        require(tenor.toInt() in daftar) {
            "Tenor $tenor bulan tidak tersedia. Pilihan: ${daftar.joinToString(", ")} bulan."
        }
        // Without a tier plafon, principal is unchecked.
        batas?.plafonMaks?.let {
            require(principal <= it) { "Plafon tier Anda maksimal ${KspRp.rp(it)}." }
        }
    }
}
