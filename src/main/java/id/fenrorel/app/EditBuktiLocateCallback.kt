/*
 * Handles a GPS result for evidence on the UI thread. A missing or mock fix re-renders the screen
 * and shows a message. Otherwise the fix and its time are stored, an evidence body is built, and
 * one "bukti" job for the ticket is enqueued.
 */
package id.fenrorel.app

import android.os.SystemClock

// Hasil lokasi untuk bukti: lokasi tiruan ditolak, lalu bukti masuk antrian.
internal class EditBuktiLocateCallback(
    private val screens: FsmScreens,
    private val gen: Int,
    private val id: Long,
    private val label: String,
    private val langkah: String,
    private val jenis: String,
) : (IspFix?, String?) -> Unit {
    override fun invoke(f: IspFix?, err: String?) {
        screens.activity.runOnUiThread {
            // Results that arrive after the screen generation changed are dropped.
            if (gen != screens.gen) return@runOnUiThread
            // Locating ends on every path, so this is reset before any early return.
            screens.locating = false
            screens.stopGps = FsmStopGpsCallback
            if (f == null) {
                screens.render()
                screens.ui.message("Lokasi belum didapat", err ?: "Coba lagi di tempat terbuka.")
                return@runOnUiThread
            }
            // A mock location is refused before it is stored as screens.fix.
            if (f.isMock) {
                screens.render()
                screens.ui.message("Lokasi tiruan terdeteksi",
                    "Matikan aplikasi lokasi palsu lalu ulangi.")
                return@runOnUiThread
            }
            screens.fix = f
            // This uses the monotonic clock, so wall-clock changes do not affect the stored fix
            // time.
            screens.fixAt = SystemClock.elapsedRealtime()

            // If FsmBukti.body throws, its message is shown and nothing is enqueued.
            val body = runCatching {
                FsmBukti.body(langkah, jenis, f.capturedAtUtc, lat = f.lat, lng = f.lng)
            }.getOrElse { e ->
                screens.render()
                screens.ui.message("Bukti belum dapat dipakai", e.message ?: "Coba lagi.")
                return@runOnUiThread
            }
            screens.enqueue(
                listOf(FsmJob(FsmQueue.newId(), id, "bukti", body, label = label, createdAt = System.currentTimeMillis())),
            )
        }
    }
}
