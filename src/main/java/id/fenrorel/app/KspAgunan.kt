/*
 * Validates and builds collateral registration bodies for a loan. body runs periksa first, so an
 * invalid row throws IllegalArgumentException before any JSON is built, and each row's kunci is
 * sent as the idempotency key.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.util.UUID

/** Pendaftaran agunan anggota: validasi dan body-builder. */
object KspAgunan {
    /**
     * Limit in decoded bytes: 2 MiB, which is 2,097,152.
     */
    const val FOTO_MAX = 2 * 1024 * 1024
    const val MAKS = 5
    const val NOMOR_MAKS = 64
    /** Tipe agunan yang diterima (kunci = nilai 'jenis' di API). */
    val JENIS = linkedMapOf(
        "bpkb" to "BPKB kendaraan",
        "sertifikat" to "Sertifikat tanah/bangunan",
        "elektronik" to "Barang elektronik",
        "emas" to "Emas/perhiasan",
        "lainnya" to "Lainnya",
    )

    /** 1 baris agunan. [fotoB64] opsional, [kunci] dikirim sebagai
     *  idempotency_key. */
    data class Baris(
        val jenis: String,
        val deskripsi: String,
        val nilai: Long?,
        val nomor: String,
        val fotoB64: String?,
        val kunci: String = UUID.randomUUID().toString(),
    )

    fun periksa(b: Baris) {
        if (b.jenis !in JENIS) throw IllegalArgumentException("Pilih jenis agunan.")
        val u = b.deskripsi.trim().length
        // Length is counted after trimming, so a whitespace-only description fails.
        if (u !in 1..255) throw IllegalArgumentException("Isi deskripsi agunan (maks 255).")
        if (b.nilai != null && b.nilai < 0) throw IllegalArgumentException("Nilai taksiran tidak sah.")
        if (b.nomor.trim().length > NOMOR_MAKS)
            throw IllegalArgumentException("Nomor dokumen maksimal $NOMOR_MAKS karakter.")
        val f = b.fotoB64
        // Base64 length times 3/4 estimates the decoded size; for example, 2,800,000 characters
        // gives about 2,100,000 bytes, which is over the limit. Converting to Long first keeps the
        // multiplication from overflowing Int.
        if (f != null && f.length.toLong() * 3 / 4 > FOTO_MAX)
            throw IllegalArgumentException("Foto maksimal 2 MB.")
    }

    /** Body pendaftaran agunan (+ field 'foto_base64' opsional). */
    fun body(loanId: Long, b: Baris): JSONObject {
        // A non-positive loan id throws IllegalArgumentException.
        require(loanId > 0)
        periksa(b)
        return JSONObject()
            .put("loan_id", loanId)
            .put("jenis", b.jenis)
            .put("uraian", b.deskripsi.trim())
            .put("nilai_taksir", b.nilai ?: 0L)
            .put("idempotency_key", b.kunci)
            .apply {
                // A blank document number is left out instead of being sent empty.
                b.nomor.trim().ifEmpty { null }?.let { put("nomor_dokumen", it) }
                b.fotoB64?.let { put("foto_base64", it) }
            }
    }
}
