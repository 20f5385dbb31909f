package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

// Paket tagihan yang dikunci field `versi`: mengurai, memeriksa masa berlaku, dan
// membentuk daftar tugas untuk UI.
internal data class KspPaket(
    val versi: String,
    val serverTime: String,
    val berlakuJam: Long,
    val tugas: List<JSONObject>,           // {task_id, member_id, nama, no_anggota, loan_id?,
                                           //  tagihan?, sisa_pokok?}
    val operasi: Set<String>,
    val batasBatch: Int,
    val fetchedMs: Long,
) {
    // "berlaku" = belum lewat horizon berlaku_jam. Jam sistem yang dimundurkan
    // (nowMs < fetchedMs) membuat paket langsung "basi" ketimbang selamanya hidup.
    fun valid(nowMs: Long): Boolean {
        // berlakuJam is capped at 24 by parse(), so the horizon is at most 86,400,000 ms. For
        // example, 2 hours gives 7,200,000 ms.
        val horizon = berlakuJam * 3_600_000L
        // The upper bound is exclusive, so a package is already stale when elapsed time equals the
        // horizon exactly.
        return (nowMs - fetchedMs) in 0 until horizon
    }

    // Daftar tugas untuk UI. Kunci asing ke snapshot (loan_id) diteruskan bila ada.
    fun tasks(): List<JSONObject> = tugas.map { t ->
        JSONObject()
            .put("id", t.getLong("task_id"))
            .put("member_id", t.getLong("member_id"))
            .put("member_name", t.optString("nama", "Anggota"))
            .put("no_anggota", t.optString("no_anggota", ""))
            .apply {
                // Keys that are absent or JSON null are left out of the result rather than written
                // as null.
                if (t.has("loan_id") && !t.isNull("loan_id"))
                    put("loan_id", t.getLong("loan_id"))
                if (t.has("tagihan") && !t.isNull("tagihan"))
                    put("amount_due", t.getLong("tagihan"))
                if (t.has("sisa_pokok") && !t.isNull("sisa_pokok"))
                    put("sisa_pokok", t.getLong("sisa_pokok"))
            }
    }

    // Bentuk kanonik untuk disimpan di cache; dibaca kembali lewat restore().
    fun wire(): JSONObject = JSONObject()
        .put("versi", versi)
        .put("server_time", serverTime)
        .put("berlaku_jam", berlakuJam)
        .put("tugas", JSONArray(tugas.map { JSONObject(it.toString()) }))
        .put("operasi", JSONArray(operasi.sorted()))
        .put("batas_batch", batasBatch)
        .put("fetched_ms", fetchedMs)

    companion object {
        // Mengurai badan balasan `{ok:true, ...paket}`. Melempar jika bentuknya menyimpang.
        fun parse(j: JSONObject, fetchedMs: Long): KspPaket {
            val w = j.kspbItem()
            val versi = w.getString("versi")
            require(Regex("[0-9a-f]{64}").matches(versi)) { "Versi paket tidak sah." }    // versi harus 64 karakter hex
            // The cap keeps the validity horizon within one day, whatever the server sends.
            val berlaku = int_(w, "berlaku_jam", 1L).coerceAtMost(24L)
            val tugas = w.records("tugas")
            // The return values are discarded; the calls only check each task's ids, including
            // loan_id when present.
            tugas.forEach { t ->
                int_(t, "task_id", 1L)
                int_(t, "member_id", 1L)
                if (t.has("loan_id") && !t.isNull("loan_id")) int_(t, "loan_id", 1L)
            }
            val arr = w.getJSONArray("operasi")
            // Unknown operations are dropped silently and duplicates collapse, so the set may end
            // up empty.
            val op = (0 until arr.length()).map { arr.getString(it) }
                .filter { it in setOf("savings.deposit", "loan.repay") }.toSet()
            // The cap keeps the batch size at 100 or less.
            val batas = int_(w, "batas_batch", 1L).coerceAtMost(100L).toInt()
            return KspPaket(versi, w.getString("server_time"), berlaku, tugas, op, batas, fetchedMs)
        }

        // Rekonstruksi dari bentuk wire() yang tersimpan; field `ok` diisi ulang dulu.
        fun restore(j: JSONObject): KspPaket =
            parse(JSONObject(j.toString()).put("ok", true), j.getLong("fetched_ms"))
    }
}
