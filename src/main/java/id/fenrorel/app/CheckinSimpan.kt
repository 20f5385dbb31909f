/*
 * Saves a confirmed visit row to the local store, then refreshes the queue.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class CheckinSimpan(
    private val contoh: Boolean, private val lapangan: KspLapangan,
    private val fotoB64: Ref.ObjectRef<String>, private val h: String,
    private val layout: LinearLayout, private val row: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // Sample check-ins only show a message and never reach the store.
        if (contoh) { lapangan.ok("Check-in contoh berhasil diisi (Demo/Sandbox, tidak disimpan)."); return }
        runCatching { lapangan.store.addKunjungan(row) }
            .onFailure { lapangan.s.error(it.message ?: "Gagal menyimpan di HP."); return }
        fotoB64.element = null           // foto sudah tersimpan bersama baris; form bersih
        if (h == "bayar") lapangan.note(layout,
            "Uang tunai dicatat lewat \"Setoran lapangan\" agar masuk ke pembukuan.")
        lapangan.antrean(true)
    }
}
