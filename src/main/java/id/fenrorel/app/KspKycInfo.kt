/*
 * Holds a member's KYC status parsed from a server reply and builds the JSON payloads for
 * submitting identity data and a photo. `parse` reads the reply's item and rejects any status
 * outside `STATUS`. It fills `ocr` and `data` from the same field list. `prefill` then prefers the
 * values in `data` over those in `ocr` when filling the form. `kirim` and `foto` check the user's
 * input and build the request bodies, and each one carries the caller's idempotency key.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

/**
 * Status verifikasi (KYC) anggota.
 */
data class KspKycInfo(
    val status: String,          // belum | draf | menunggu | terverifikasi | ditolak
    val ktpAda: Boolean,
    val selfieAda: Boolean,
    val ocr: Map<String, String>,
    val data: Map<String, String>,
    val penghasilan: Long?,
    val ai: Boolean,
    val alasan: String?,
) {
    /** Awalan isian form: `data` bila tidak kosong, selain itu `ocr`. */
    fun prefill(field: String): String {
        // A blank `data` value falls back to `ocr`; an `ocr` value is returned as is, even when
        // blank.
        return data[field]?.takeIf { it.isNotBlank() } ?: ocr[field] ?: ""
    }

    /**
     * Submitting is allowed only before a review starts or after a rejection, and never while a
     * review is waiting or once the member is verified.
     */
    val bisaKirim: Boolean get() = status in setOf("belum", "draf", "ditolak")

    companion object {
        val STATUS = setOf("belum", "draf", "menunggu", "terverifikasi", "ditolak")
        val FIELDS = listOf("nama", "tempat_lahir", "tgl_lahir", "alamat", "pekerjaan")

        // Reads the form fields plus `nik_samaran`, and drops every key for which `str` returns
        // null.
        private fun fields(o: JSONObject?): Map<String, String> =
            if (o == null) emptyMap() else (FIELDS + "nik_samaran")
                .mapNotNull { k -> str(o, k)?.let { k to it } }.toMap()

        fun parse(j: JSONObject): KspKycInfo {
            val i = j.kspbItem()
            // An unknown status throws here, so `label` and `bisaKirim` only ever see one of the
            // five known values.
            val status = i.getString("status").also { require(it in STATUS) { "Status KYC tidak dikenal." } }
            return KspKycInfo(
                status = status,
                ktpAda = bool(i, "ktp_ada"),
                selfieAda = bool(i, "selfie_ada"),
                ocr = fields(i.optJSONObject("ocr")),
                data = fields(i.optJSONObject("data")),
                penghasilan = intOrNull(i, "penghasilan_bulanan"),
                ai = bool(i, "ai"),
                alasan = str(i, "alasan"),
            )
        }

        // Any text outside the known statuses is shown unchanged.
        fun label(st: String): String = when (st) {
            "belum" -> "Belum diisi"
            "draf" -> "Draf — lengkapi lalu kirim"
            "menunggu" -> "Menunggu verifikasi pengurus"
            "terverifikasi" -> "Terverifikasi"
            "ditolak" -> "Ditolak — perbaiki lalu kirim ulang"
            else -> st
        }

        /** Klaim foto_base64 — base64 murni. */
        fun foto(base64: String, key: String): JSONObject {
            // Accepts 100 to 2,796,210 characters; at 3 bytes per 4 base64 characters the upper
            // end is about 2,097,157 bytes, roughly 2 MB.
            require(base64.length in 100 until 2_796_211) { "Foto maksimal 2 MB." }
            return JSONObject().put("foto_base64", base64).put("idempotency_key", key)
        }

        fun kirim(
            nik: String,
            nama: String,
            tempat: String,
            tgl: String,
            alamat: String,
            pekerjaan: String,
            penghasilan: String,
            key: String,
        ): JSONObject {
            val n = nik.trim()
            require(n.matches(Regex("[0-9]{16}"))) { "NIK harus 16 angka." }
            // Every length is checked on the trimmed text, so padding with spaces cannot get past
            // the minimums.
            require(nama.trim().length in 2..120 && tempat.trim().isNotEmpty() &&
                alamat.trim().length in 5..255 && pekerjaan.trim().isNotEmpty()) {
                "Lengkapi nama, tempat lahir, alamat dan pekerjaan."
            }
            // `LocalDate.parse` expects ISO text such as 1990-05-17; a parse failure becomes the
            // same IllegalArgumentException type that `require` throws, so callers handle a single
            // exception type.
            val lahir = runCatching { LocalDate.parse(tgl.trim()) }.getOrNull()
                ?: throw IllegalArgumentException("Tanggal lahir format TTTT-BB-HH.")
            return JSONObject()
                .put("data", JSONObject()
                    .put("nik", n).put("nama", nama.trim()).put("tempat_lahir", tempat.trim())
                    .put("tgl_lahir", lahir.toString()).put("alamat", alamat.trim())
                    .put("pekerjaan", pekerjaan.trim()))
                .put("penghasilan_bulanan", KspNominal.parse(penghasilan))
                .put("idempotency_key", key)
        }
    }
}
