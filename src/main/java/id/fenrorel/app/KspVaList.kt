/*
 * Turns a JSON response into KspVa entries and builds the JSON body for creating one; parse
 * rejects any payload not flagged as sandbox before reading its items.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

object KspVaList {
    private val BANK = setOf("BRI", "BNI", "MANDIRI", "BSI")
    private val TUJUAN = setOf("simpanan_sukarela", "angsuran")

    fun items(a: JSONArray?): List<KspVa> {
        if (a == null) return emptyList()
        // Non-object entries are skipped; a missing bank, nomor or tujuan throws, as does a nomor
        // that is not 6 to 32 digits.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            val nomor = it.getString("nomor")
            require(Regex("[0-9]{6,32}").matches(nomor)) { "Nomor VA tidak sah." }
            KspVa(
                int(it, "id", 1L),
                it.getString("bank"),
                nomor,
                it.getString("tujuan"),
                intOrNull(it, "loan_id"),
                it.optString("status", "aktif")
            )
        }
    }

    fun parse(j: JSONObject): List<KspVa> {
        val data = kspbItem(j)
        // Only a JSON boolean true passes, not the string "true".
        require(data.opt("sandbox") == true) { "Layanan bukan sandbox." }
        return items(data.optJSONArray("items"))
    }

    fun buat(bank: String, tujuan: String, loan: Long?, key: String): JSONObject {
        require(bank in BANK && tujuan in TUJUAN)
        // angsuran needs a positive loan; other tujuan values still send loan_id when loan is
        // non-null.
        require(tujuan != "angsuran" || (loan != null && loan > 0)) { "Pilih pinjaman untuk VA angsuran." }
        return JSONObject().put("bank", bank).put("tujuan", tujuan).put("idempotency_key", key).apply {
            if (loan != null) put("loan_id", loan)
        }
    }
}
