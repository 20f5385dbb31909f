/*
 * Prepares the text sent to an assistant and turns its JSON replies into intent and suggestion
 * objects. badan normalizes the user's sentence, while niat and saran read the reply through the
 * helpers body, s and items. Unknown intents, out-of-set savings types and non-positive numbers
 * fall back to defaults or null, and every list is capped.
 */
package id.fenrorel.app

import org.json.JSONObject

object KspAsisten {

    // Niat yang dikenal; niat lain jatuh ke tidak_tahu.
    val NIAT = setOf(
        "setor", "tarik", "pinjam", "bayar_angsuran", "cek_saldo", "bantuan",
        "daftar_anggota", "survei", "kunjungan", "tutup_kas", "tidak_tahu",
    )

    /**
     * The length check runs after trimming and collapsing whitespace, so "  setor   50 ribu "
     * becomes "setor 50 ribu" with 13 characters.
     */
    fun badan(teks: String, layar: String?): JSONObject {
        val rapi = teks.trim().replace(Regex("\\s+"), " ")
        require(rapi.length in 2..300) { "Tulis atau ucapkan apa yang mau dilakukan." }
        return JSONObject().put("teks", rapi).also { if (!layar.isNullOrBlank()) it.put("layar", layar) }
    }

    fun niat(j: JSONObject): KspNiat {
        val b = body(j)
        val niat = (s(b, "niat")?.takeIf { it in NIAT }) ?: "tidak_tahu"
        val isi = b.optJSONObject("isian") ?: JSONObject()
        // The cap of five applies before filtering, so later valid candidates are dropped if the
        // first five have ids of zero or less, which includes a missing id.
        val kandidat = items(b, "kandidat_anggota").take(5).mapNotNull { k ->
            val id = k.optLong("id")
            if (id > 0) KspKandidat(id, s(k, "nama") ?: "-", s(k, "member_no") ?: "") else null
        }
        return KspNiat(
            niat,
            s(b, "layar"),
            isi.niatNum("amount"),
            s(isi, "jenis_simpanan")?.takeIf { it in setOf("pokok", "wajib", "sukarela") },
            isi.niatNum("tenor"),
            isi.niatNum("member_id"),
            kandidat,
            s(b, "kalimat") ?: "Maaf, belum paham. Coba kalimat lain, misalnya \"setor 50 ribu\".",
            b.optBoolean("ai"),
        )
    }

    // Hanya angka JSON yang bernilai positif setelah dibulatkan ke Long; selain itu dianggap tidak diisi.
    private fun JSONObject.niatNum(k: String): Long? {
        if (!has(k) || isNull(k)) return null
        val n = opt(k) as? Number ?: return null   // JSON number saja; string TIDAK dikonversi
        // toLong truncates, so 0.9 gives null and 2.7 gives 2.
        val l = n.toLong()
        return if (l > 0) l else null
    }

    /**
     * Buttons without "niat" are dropped, though their niat is not checked against NIAT. A
     * button's label falls back to its niat, and tasks without "teks" are skipped.
     */
    fun saran(j: JSONObject): KspSaran {
        val b = body(j)
        val salam = s(b, "salam") ?: ""
        val tombol = items(b, "tombol").take(6).mapNotNull { t ->
            val niat = s(t, "niat") ?: return@mapNotNull null
            KspSaranTombol(niat, s(t, "label") ?: niat, s(t, "layar"))
        }
        val tugas = items(b, "tugas").take(5).mapNotNull { t ->
            val teks = s(t, "teks") ?: return@mapNotNull null
            teks to s(t, "layar")
        }
        return KspSaran(salam, tombol, tugas)
    }
}
