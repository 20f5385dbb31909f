/*
 * Turns a JSON response into a read-model of a cooperative's decision on one loan. It rejects the
 * response if it is marked not ok, belongs to another loan, or carries a bad decision number.
 * parse checks the response, then normalises the approvers and the PDF link, and keputusanLabel
 * maps raw decision words to display labels.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

/** Keputusan koperasi untuk sebuah pinjaman (read-model). */
data class KspKeputusan(
    val nomor: String,
    val nomorKoperasi: String,
    val namaKoperasi: String,
    val loanId: Long,
    val keputusan: String,
    val plafon: Long,
    val tenor: Int,
    val bungaBps: Long,
    val metode: String,
    val tier: String?,
    val tanggal: String,
    val penyetuju: List<String>,
    /** Path PDF terverifikasi (relatif ke /api/v1/ksp) atau null bila tidak lolos validasi. */
    val pdfPath: String?,
) {
    companion object {
        /** Pola path PDF: /api/v1/ksp/(anggota|loans)/keputusan/pdf?loan_id=<digit> */
        private val PDF = Regex("^/api/v1/ksp/(anggota|loans)/keputusan/pdf\\?loan_id=\\d+$")

        fun parse(j: JSONObject, loanId: Long): KspKeputusan {
            // Only a literal boolean false rejects the response, so a response with no ok field
            // still goes ahead.
            if (j.opt("ok") == false) throw IllegalArgumentException("Jawaban keputusan tidak sah.")
            val it = j.getJSONObject("item")
            require(KspContract.integer(it, "loan_id", 1L) == loanId) { "Keputusan bukan untuk pinjaman ini." }
            val nomor = it.getString("nomor_keputusan")
            // The decision number must be non-blank and no longer than 64 characters.
            require(nomor.isNotBlank() && nomor.length <= 64) { "Nomor keputusan tidak sah." }
            val arr = it.optJSONArray("penyetuju") ?: JSONArray()
            val penyetuju = (0 until arr.length()).mapNotNull { i ->
                val o = arr.opt(i)
                // For an object entry, the non-blank parts of nama and peran are joined, so
                // {"nama":"X","peran":""} gives "X". Entries that end up blank are dropped, and
                // non-object entries are used as their text.
                if (o is JSONObject) listOf(o.optString("nama"), o.optString("peran"))
                    .filter { s -> s.isNotBlank() }.joinToString(" · ").ifBlank { null }
                else o.toString().ifBlank { null }
            }
            // Tautan PDF hanya dipakai bila polanya dan loan_id-nya cocok.
            val pdfUrl = it.optString("pdf_url")
            // Inside takeIf, it is the pdf_url string, not the item. For loanId 42,
            // "/api/v1/ksp/loans/keputusan/pdf?loan_id=42" becomes
            // "/loans/keputusan/pdf?loan_id=42", while another id or too many digits gives null.
            val pdfPath = pdfUrl.takeIf {
                PDF.matches(it) && it.substringAfterLast("loan_id=").toLongOrNull() == loanId
            }?.removePrefix("/api/v1/ksp")

            // A missing or null bunga_bps becomes 0, and a blank tier or the literal text "null"
            // becomes null.
            return KspKeputusan(
                nomor = nomor,
                nomorKoperasi = it.optString("nomor_koperasi"),
                namaKoperasi = it.optString("nama_koperasi"),
                loanId = loanId,
                keputusan = it.optString("keputusan"),
                plafon = KspContract.integer(it, "plafon"),
                tenor = it.optInt("tenor", 0),
                bungaBps = if (it.has("bunga_bps") && !it.isNull("bunga_bps")) KspContract.integer(it, "bunga_bps") else 0L,
                metode = it.optString("metode"),
                tier = it.optString("tier").takeIf { s -> s.isNotBlank() && s != "null" },
                tanggal = it.optString("tanggal_lokal"),
                penyetuju = penyetuju,
                pdfPath = pdfPath,
            )
        }

        /** Normalisasi label keputusan; nilai tak dikenal ditampilkan mentah, kosong menjadi "—". */
        fun keputusanLabel(k: String): String = when (k.lowercase()) {
            "setuju", "approve", "disetujui" -> "Disetujui"
            "tolak", "reject", "ditolak" -> "Ditolak"
            else -> k.ifBlank { "—" }
        }
    }
}
