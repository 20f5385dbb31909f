/*
 * Records a cash collection in the phone's local queue after a confirmation dialog. It resolves
 * the chosen deposit type and loan into a source task, checks permission, and checks that the task
 * still matches one in screens.tasks. It then parses the amount and builds the row. The dialog
 * warns when KspQueue.similar reports a matching recent row. The shared saving flag blocks further
 * saves while it is set, and only a failed enqueue clears it.
 */
package id.fenrorel.app

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class KspScreensCollectionSave(private val saving: Ref.BooleanRef, private val jenis: NativeForm.Selection, private val task: JSONObject, private val pinjaman: List<JSONObject>, private val pilihPinjaman: Ref.ObjectRef<NativeForm.Selection?>, private val screens: KspScreens, private val amount: EditText, private val catatan: EditText, private val fotoB64: Ref.ObjectRef<String?>) : () -> Unit {
    override fun invoke() {
        require(!saving.element) { "Sedang menyimpan." }
        // An index outside KspJenisSetoran.entries, for example -1 when nothing is picked, gives
        // null and the "choose type" error.
        val jenisSetoran = KspJenisSetoran.entries.getOrNull(jenis.index) ?: throw IllegalArgumentException("Pilih jenis setoran.")
            // The index -1 is passed when no loan selector currently exists.
            val sumber = KspSetoran.tugas(jenisSetoran, task, pinjaman, pilihPinjaman.element?.index ?: -1)
            require(collectionAllowed(screens, sumber)) { "Izin/paket kedaluwarsa; sambungkan dan muat ulang layanan." }
            // Tasks are compared by JSON text, so any change to the assigned task since the form
            // opened rejects the save.
            require(screens.tasks.any { it.toString() == sumber.toString() }) { "Penugasan berubah." }
            val value = KspNominal.parse(amount.text.toString())
            // If the lookup throws, the row is treated as not similar, so saving still goes ahead
            // without the warning.
            val similar = runCatching { KspQueue.similar(screens.store.rows(), sumber.getLong("id"), jenisSetoran.operation, value, System.currentTimeMillis()) }.getOrDefault(false)
            val row = KspSetoran.baris(sumber, jenisSetoran, value, catatan.text.toString(), fotoB64.element)
            val lampiran = if (row.has("local_lampiran")) "\nCatatan/foto dikirim sesudah setoran diterima server." else ""
            screens.activity.showAppDialog(AlertDialog.Builder(screens.activity)
                .setTitle(if (similar) "Catatan serupa baru saja disimpan" else "Konfirmasi penerimaan tunai")
                .setMessage((if (similar) "Tugas, jenis dan nominal SAMA sudah dicatat <1 menit lalu. Simpan lagi hanya bila memang ada setoran kedua.\n\n" else "") + "${jenisSetoran.label} · ${KspRp.rp(row.getLong("amount"))}\n" +
                    "BELUM TERSINKRON — bukan bukti pembayaran server$lampiran")
                .setNegativeButton("Batal", null)
                .setPositiveButton(if (similar) "Tetap simpan" else "Simpan") {_,_ ->
                    if (saving.element) return@setPositiveButton
                    // Permission is checked again at press time because the dialog may stay open
                    // for a while after the first check.
                    if (!collectionAllowed(screens, sumber)) { screens.error("Izin/paket kedaluwarsa; catatan tidak disimpan."); return@setPositiveButton }
                    // The flag is set before enqueue so a repeated tap returns early, and on
                    // success it stays set.
                    saving.element = true
                    // The photo is cleared only after enqueue succeeds. If enqueue throws, fotoB64
                    // keeps the photo and the flag is reset so the user can retry.
                    runCatching { screens.store.enqueue(row); fotoB64.element=null; screens.queue() }
                        .onSuccess { screens.info("Tersimpan di HP. BELUM TERSINKRON — bukan bukti pembayaran server.") }
                        .onFailure { saving.element = false; screens.error("Penyimpanan gagal. Jangan terbitkan kuitansi atau menghapus antrean.") }
                }.create())
    }
}
