/*
 * Handles the reply to sending one queued visit, identified by its client_id. The stored visit is
 * updated on success or rejection, and in both cases the queue reloads; a 404 or any other failure
 * leaves the store unchanged.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspLapanganKirimSemuaBalas(
    private val lapangan: KspLapangan,
    private val next: JSONObject,
    private val layout: LinearLayout,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Cleared first, so any outcome lets the next send start.
        lapangan.sending = false
        val id = next.getString("client_id")
        when {
            r.success -> {
                // A failed store update is ignored, and the success message still shows.
                runCatching { lapangan.store.updateKunjungan(KspLapanganKirimSemuaTerima(id, r)) }
                lapangan.ok("Kunjungan terkirim.")
                // The queue reloads on a later handler turn, and only while lapangan.s is still
                // alive.
                lapangan.handler.post { if (lapangan.s.alive()) lapangan.antrean(true) }
            }
            r.status == 404 -> {
                // On a 404 nothing is written to the store, so the visit stays on the phone for a
                // later try.
                lapangan.demo(layout, "Demo/Sandbox — server belum menerima check-in; data aman di HP")
                lapangan.s.error("Server belum siap menerima check-in. Data tetap di HP.")
            }
            KspKunjungan.ditolak(r.status) -> {
                // A rejected visit is marked in the store with the reply, and the queue is then
                // reloaded.
                runCatching { lapangan.store.updateKunjungan(KspLapanganKirimSemuaTolak(id, r)) }
                lapangan.s.error("Ditolak: ${KspPesan.dari(r)}")
                lapangan.handler.post { if (lapangan.s.alive()) lapangan.antrean(true) }
            }
            else -> lapangan.s.error(KspPesan.dari(r))
        }
    }
}
