/*
 * Builds, sends and tracks member-visit records kept as JSON rows in a local queue. `baris` checks
 * the inputs and creates a row keyed by `client_id`, which is also stored as `idempotency_key`.
 * `wire` cuts that row down to the keys the server receives. `pending` picks rows still waiting to
 * be sent. `terima` and `tolak` replace the row with the matching `client_id` by a changed copy,
 * and `ditolak` decides from an HTTP status which path a failed send takes. `label` turns a row's
 * `local_status` into text for the user.
 */
package id.fenrorel.app

import java.util.UUID
import org.json.JSONObject

/**
 * Logik murni kunjungan nasabah anggota.
 */
object KspKunjungan {
    /**
     * Limits the length in characters of the base64 string, not the size in bytes of the image.
     */
    const val FOTO_MAX = 300_000 // batas panjang foto_base64

    /** Pilihan hasil — urutan & label. */
    val HASIL = linkedMapOf(
        "bayar" to "Bayar",
        "janji" to "Janji bayar",
        "tidak_ada" to "Tidak ada di rumah",
        "menolak" to "Menolak",
        "lain" to "Lainnya",
    )

    /**
     * Throws IllegalArgumentException with a user-facing message on the first input that fails a
     * check, so no row is built from bad input.
     */
    fun baris(
        member: Long, task: Long?, titik: KspTitik, waktuHp: String,
        hasil: String, catatan: String, nominal: Long?, foto: String?, nama: String,
        clientId: String = UUID.randomUUID().toString(),
    ): JSONObject {
        require(member > 0) { "Pilih anggota." }
        require(hasil in HASIL) { "Pilih hasil kunjungan." }
        require(KspTime.WIRE.matches(waktuHp)) { "Waktu HP tidak sah." }
        require(catatan.length <= 1000) { "Catatan terlalu panjang." }
        // Allows 0 up to 1,000,000,000,000 inclusive, so 0 is accepted for results other than
        // "bayar".
        require(nominal == null || nominal in 0L..1_000_000_000_000L) { "Nominal tidak sah." }
        require(hasil != "bayar" || (nominal != null && nominal > 0)) { "Isi nominal yang dibayar." }
        require(foto == null || foto.length <= FOTO_MAX) { "Foto terlalu besar." }
        // A default UUID string has 36 characters of hex digits and hyphens, so it fits this 16–80
        // pattern.
        require(clientId.matches(Regex("[A-Za-z0-9_-]{16,80}")))
        // The length check on `catatan` runs before trimming, and a blank note is left out of the
        // row entirely; `task_id` is stored only when it is positive.
        return JSONObject()
            .put("client_id", clientId)
            .put("idempotency_key", clientId)
            .put("jenis", "kunjungan")
            .put("member_id", member)
            .put("member_nama", nama.take(120))
            .also { if (task != null && task > 0) it.put("task_id", task) }
            .put("lat", titik.lat).put("lng", titik.lng).put("akurasi_m", titik.akurasiM)
            .put("waktu_hp", waktuHp).put("hasil", hasil)
            .also { if (catatan.isNotBlank()) it.put("catatan", catatan.trim()) }
            .also { if (nominal != null) it.put("nominal", nominal) }
            .also { if (foto != null) it.put("foto_base64", foto) }
    }

    /** Bentuk klaim server: hanya kunci ini yang dikirim. */
    fun wire(row: JSONObject): JSONObject {
        val out = JSONObject()
        for (k in listOf("idempotency_key", "task_id", "member_id", "lat", "lng",
            "akurasi_m", "waktu_hp", "hasil", "catatan", "nominal", "foto_base64")) {
            // Keys missing from the row, such as an absent task or photo, are left out rather than
            // sent as null.
            if (row.has(k)) out.put(k, row.get(k))
        }
        // idempotency_key harus sama dengan client_id baris.
        require(out.getString("idempotency_key") == row.getString("client_id"))
        return out
    }

    /** Antre yang masih dicoba kirim. */
    fun pending(rows: List<JSONObject>): List<JSONObject> =
        rows.filter { it.optString("local_status", "pending") == "pending" }

    /** Server menerima: baris ditandai diterima dan foto langsung dilepas dari antrean. */
    fun terima(rows: List<JSONObject>, clientId: String, reply: JSONObject): List<JSONObject> {
        // Falls back to 0 when the reply has no `item` object or that object has no `id`.
        val serverId = reply.optJSONObject("item")?.optLong("id", 0L) ?: 0L
        return rows.map { row ->
            if (row.getString("client_id") != clientId) return@map row
            // Copies the row through a JSON string round-trip, so the caller's original objects
            // stay unchanged; dropping the photo frees queue storage once the server holds it.
            JSONObject(row.toString())
                .put("local_status", "accepted")
                .put("server_id", serverId)
                .also { it.remove("foto_base64") }
        }
    }

    /** Server menolak: baris ditandai ditolak beserta alasannya. */
    fun tolak(rows: List<JSONObject>, clientId: String, alasan: String): List<JSONObject> =
        rows.map { row ->
            if (row.getString("client_id") != clientId) return@map row
            // The reason is cut to 200 characters before it is stored on the rejected copy.
            JSONObject(row.toString())
                .put("local_status", "rejected")
                .put("alasan", alasan.take(200))
        }

    /** 4xx selain 401, 408 dan 429 dianggap penolakan yang tidak diulang otomatis. */
    fun ditolak(status: Int): Boolean = status in 400..499 && status != 429 && status != 401 && status != 408

    /**
     * A row with no `local_status` is treated as pending, the same default `pending` uses.
     */
    fun label(row: JSONObject): String =
        when (row.optString("local_status", "pending")) {
            "accepted" -> "Terkirim"
            "rejected" -> "Ditolak: ${row.optString("alasan", "periksa isian")}"
            else -> "Menunggu sinyal — terkirim otomatis"
        }
}
