/*
 * Validates a visit form, builds its record, then asks for confirmation before saving. Location
 * and outcome are required and the amount is optional. The confirmation lists member, outcome,
 * location and any received amount, and on confirm runs CheckinSimpan with the prepared row.
 */
package id.fenrorel.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** Periksa isian kunjungan, susun barisnya, lalu minta konfirmasi sebelum disimpan di HP. */
internal class CheckinKirim(
    private val titik: Ref.ObjectRef<KspTitik>, private val hasil: NativeForm.Selection,
    private val hasilKeys: List<String>,
    private val nominal: EditText, private val member: Long, private val task: Long?,
    private val catatan: EditText, private val fotoB64: Ref.ObjectRef<String>, private val nama: String,
    private val lapangan: KspLapangan, private val contoh: Boolean,
    private val layout: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        // requireNotNull throws IllegalArgumentException with this message when no location has
        // been captured yet. The outcome check below throws the same type.
        val t = requireNotNull(titik.element) { "Ambil lokasi dulu." }  // wajib lokasi
        // An index below zero means nothing is selected, and the check also guards the hasilKeys
        // lookup on the next line.
        if (hasil.index < 0) throw IllegalArgumentException("Pilih hasil kunjungan.")
        val h = hasilKeys[hasil.index]
        // Blank input becomes null, so KspNominal.parse sees only trimmed non-empty text, and the
        // amount line is left out of the summary.
        val nom = nominal.text.toString().trim().ifEmpty { null }?.let(KspNominal::parse)
        val row = KspKunjungan.baris(member, task, t, KspTime.now(), h,
            catatan.text.toString(), nom, fotoB64.element, nama)
        // HASIL[h]!! throws if the chosen key has no label.
        lapangan.konfirmasi("Simpan kunjungan?", listOf(
            "Anggota" to nama, "Hasil" to KspKunjungan.HASIL[h]!!, "Lokasi" to t.teks(),
        ) + (nom?.let { listOf("Uang diterima" to KspRp.rp(it)) }.orEmpty()),
            CheckinSimpan(contoh, lapangan, fotoB64, h, layout, row))
    }
}
