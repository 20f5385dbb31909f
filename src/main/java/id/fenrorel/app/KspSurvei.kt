/*
 * Converts between the cooperative server's survey JSON and the app's data classes, and builds the
 * request bodies for saving a survey and uploading a photo. antrean turns the queue response into
 * KspSurveiAntre rows. item reads one loan's survey, together with its photos and AI analysis.
 * simpan and foto check their inputs with require, which throws IllegalArgumentException before
 * any JSON is built. Both carry the caller's idempotency_key. KONDISI, REKOMENDASI and FOTO hold
 * the allowed codes as keys and their display labels as values, in insertion order.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

/** Protokol survei lapangan. Tanpa Android. */
object KspSurvei {

    /**
     * Keys are the only kondisi codes that simpan accepts.
     */
    val KONDISI = linkedMapOf(
        "baik" to "Baik",
        "cukup" to "Cukup",
        "kurang" to "Kurang",
        "tidak_ada" to "Tidak ada usaha",
    )
    /**
     * Keys limit rekomendasi in simpan, and ai replaces any saran outside them.
     */
    val REKOMENDASI = linkedMapOf(
        "layak" to "Layak",
        "pertimbangkan" to "Pertimbangkan",
        "tidak_layak" to "Tidak layak",
    )
    /**
     * Keys are the only jenis values that foto accepts.
     */
    val FOTO = linkedMapOf(
        "rumah" to "Foto rumah",
        "usaha" to "Foto usaha",
        "lain" to "Foto lain",
    )

    /**
     * A non-object entry in items is dropped.
     */
    fun antrean(j: JSONObject): List<KspSurveiAntre> = items(body(j), "items").map {
        // Missing fields get fallbacks: amount becomes 0, nama becomes "-" and status becomes
        // "belum".
        KspSurveiAntre(
            KspContract.integer(it, "loan_id", 1L),
            it.optLong("member_id"),
            s(it, "nama") ?: "-",
            s(it, "alamat") ?: "",
            s(it, "wilayah") ?: "",
            if (it.has("amount")) KspContract.integer(it, "amount") else 0L,
            s(it, "product_nama") ?: "",
            it.optBoolean("wajib_survei"),
            s(it, "survei_status") ?: "belum",
        )
    }

    fun ai(a: JSONObject?): KspSurveiAi? {
        if (a == null) return null
        val ringkasan = s(a, "ringkasan") ?: ""
        val saranRaw = s(a, "saran")
        // A missing or unknown saran, such as "ragu", becomes "pertimbangkan".
        val saran = if (saranRaw != null && REKOMENDASI.containsKey(saranRaw)) saranRaw else "pertimbangkan"
        val sumber = a.optJSONArray("alasan") ?: JSONArray()
        // Blank entries are dropped, so ["a", "", " "] gives ["a"].
        val alasan = (0 until sumber.length()).mapNotNull { sumber.optString(it).takeIf { s -> s.isNotBlank() } }
        return KspSurveiAi(ringkasan, saran, alasan, a.optBoolean("ai"))
    }

    /** Survei untuk suatu pinjaman, atau null bila belum ada. */
    fun item(j: JSONObject, loan: Long): KspSurveiItem? {
        // Only an explicit ok=false fails; a response without ok passes.
        require(j.opt("ok") != false) { "Respons koperasi tidak sah." }
        // An absent or non-object item means no survey exists yet for this loan.
        val r = j.optJSONObject("item") ?: return null
        // Rejects a response whose survey belongs to a different loan.
        require(KspContract.integer(r, "loan_id", 1L) == loan) { "Data survei tidak cocok." }
        val tanggal = s(r, "tanggal")
        // Absent keys and JSON nulls both give null rather than 0, so a draft can keep unfilled
        // figures empty.
        fun num(k: String): Long? = if (r.has(k) && !r.isNull(k)) KspContract.integer(r, k) else null
        fun dbl(k: String): Double? = if (r.has(k) && !r.isNull(k)) r.getDouble(k) else null
        // status falls back to "draf" and a photo's jenis falls back to "lain".
        return KspSurveiItem(
            loan, tanggal, dbl("lat"), dbl("lng"),
            s(r, "kondisi_usaha"),
            num("penghasilan_bulan"), num("pengeluaran_bulan"), num("sisa_bulan"),
            s(r, "catatan") ?: "",
            s(r, "rekomendasi"),
            s(r, "status") ?: "draf",
            items(r, "foto").map { f ->
                KspSurveiFoto(KspContract.integer(f, "id", 1L), s(f, "jenis") ?: "lain")
            },
            ai(r.optJSONObject("ai")),
        )
    }

    fun simpan(
        key: String,
        loan: Long,
        tanggal: String,
        titik: KspTitik?,
        kondisi: String,
        penghasilan: Long,
        pengeluaran: Long,
        catatan: String,
        rekomendasi: String?,
        selesai: Boolean,
        jumlahFoto: Int,
    ): JSONObject {
        require(loan > 0)
        // Checks only the digit pattern, not whether the date exists.
        require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(tanggal)) { "Tanggal survei tidak sah." }
        require(KONDISI.containsKey(kondisi)) { "Pilih kondisi usaha." }
        require(penghasilan >= 0 && pengeluaran >= 0) { "Penghasilan/pengeluaran tidak boleh minus." }
        require(rekomendasi == null || REKOMENDASI.containsKey(rekomendasi)) { "Pilih rekomendasi." }
        // A draft may leave out photos and rekomendasi, but a finished survey needs at least one
        // photo and a recommendation.
        if (selesai) {
            require(jumlahFoto >= 1) { "Tambahkan minimal 1 foto rumah/usaha." }
            requireNotNull(rekomendasi) { "Pilih rekomendasi." }
        }
        // rekomendasi is sent as an explicit JSON null when absent, because org.json's put with
        // null would remove the key instead.
        return JSONObject()
            .put("idempotency_key", key)
            .put("loan_id", loan)
            .put("tanggal", tanggal)
            .apply {
                // Without a location, lat, lng and akurasi_m are left out entirely.
                if (titik != null) {
                    put("lat", titik.lat)
                    put("lng", titik.lng)
                    put("akurasi_m", titik.akurasiM)
                }
            }
            .put("kondisi_usaha", kondisi)
            .put("penghasilan_bulan", penghasilan)
            .put("pengeluaran_bulan", pengeluaran)
            .put("catatan", catatan.trim())
            .put("rekomendasi", rekomendasi ?: JSONObject.NULL)
            .put("selesai", selesai)
    }

    fun foto(key: String, loan: Long, jenis: String, b64: String): JSONObject {
        require(FOTO.containsKey(jenis) && b64.isNotEmpty())
        return JSONObject()
            .put("idempotency_key", key)
            .put("loan_id", loan)
            .put("jenis", jenis)
            .put("foto_base64", b64)
    }

    fun fotoBalas(j: JSONObject): KspSurveiFoto {
        // getJSONObject throws if foto is missing, unlike the optional reads used in item.
        val f = j.getJSONObject("foto")
        return KspSurveiFoto(KspContract.integer(f, "id", 1L), s(f, "jenis") ?: "lain")
    }
}
