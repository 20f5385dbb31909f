/*
 * Turns an akad reply into a flat value object: parse unwraps the item with kspbItem, refuses an
 * akad whose loan_id differs from the requested loan, then copies its fields, using "-" when denda
 * or tanggal is absent.
 */
package id.fenrorel.app

import org.json.JSONObject

/** Akad satu pinjaman dari GET /akad?loan_id=: ringkasan, status tanda tangan dan tujuan OTP. */
internal class KspAkadInfo(
    val pokok: Long,
    val nama: String,
    val tenor: Long,
    val jasa: Long,
    val angsuran: Long,
    val denda: String,
    val tanggal: String,
    val status: String,
    val ditandatanganiAt: String?,
    val hash: String?,
    val kirimKe: String,
) {
    companion object {
        fun parse(j: JSONObject, loan: Long): KspAkadInfo {
            val a = kspbItem(j)
            // A mismatch throws IllegalArgumentException before any other field is read.
            require(a.int("loan_id", 1) == loan) { "Akad bukan untuk pinjaman ini." }
            return KspAkadInfo(
                a.int("pokok", 1), a.getString("nama"), a.int("tenor_bulan", 1), a.int("jasa", 0), a.int("angsuran", 0),
                a.str("denda") ?: "-", a.str("tanggal") ?: "-", a.getString("status"), a.str("ditandatangani_at"),
                a.str("dokumen_hash"), a.optString("kirim_ke"),
            )
        }
    }
}
