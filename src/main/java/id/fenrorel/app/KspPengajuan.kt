/*
 * Parses a member's online loan applications from a reply body and tracks each one's progress
 * through the four stages in KODE. For each item, parse rejects a stage list that is not exactly
 * those codes, then puts the stages in KODE order.
 */
package id.fenrorel.app

import org.json.JSONObject

// Melacak pengajuan online anggota: tahap-tahapnya + label Indonesia.
internal data class KspPengajuan(
    val loanId: Long,
    val pokok: Long,
    val tenor: Long,
    val status: String,
    val dibuat: String,
    val tahap: List<KspTahap>,
) {
    /**
     * An unknown stage code gives false rather than an error.
     */
    fun ok(kode: String) = tahap.firstOrNull { it.kode == kode }?.ok == true
    /**
     * Example: status "approved" with akad ok=false gives true, and once akad is ok it gives
     * false.
     */
    val akadBisa get() = status in setOf("pending", "approved") && !ok("akad")

    companion object {
        val KODE = listOf("kyc", "akad", "persetujuan", "pencairan")
        val LABEL = mapOf(
            "kyc" to "Verifikasi identitas",
            "akad" to "Akad ditandatangani",
            "persetujuan" to "Disetujui pengurus",
            "pencairan" to "Dana dicairkan",
        )

        fun parse(j: org.json.JSONObject): List<KspPengajuan> = j.kspbItem().records("items").map { e ->
            val raw = e.records("tahap").map { KspTahap(it.getString("kode"), it.optBoolean("ok", false)) }
            // Tahap harus tepat berisi semua KODE, masing-masing sekali.
            require(raw.size == KODE.size && raw.map { it.kode }.toSet() == KODE.toSet()) {
                "Tahap pengajuan tidak sesuai kontrak."
            }
            // The server may send stages in any order. The check above guarantees each code is
            // present, so first never throws here.
            val tahap = KODE.map { k -> raw.first { it.kode == k } }
            KspPengajuan(
                loanId = int_(e, "loan_id", 1L),
                pokok = int_(e, "pokok", 0L),
                tenor = int_(e, "tenor_bulan", 1L),
                status = e.getString("status"),
                dibuat = e.optString("dibuat", ""),
                tahap = tahap,
            )
        }
    }
}
