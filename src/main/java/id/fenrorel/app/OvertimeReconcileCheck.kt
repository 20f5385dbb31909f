/*
 * Offers the reconciliation prompt for a stuck overtime submission and runs
 * OvertimeReconcileAction only if the user confirms. The prompt is skipped while a send is still
 * in flight, and also when no pending marker is stored.
 */
package id.fenrorel.app

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class OvertimeReconcileCheck(
    private val sending: Ref.BooleanRef,
    private val prefs: SharedPreferences,
    private val pendingKey: String,
    private val screens: WorkforceScreens,
    private val photos: OvertimePhotos,
    private val status: TextView,
) : () -> Unit {
    override fun invoke() {
        // A missing pendingKey reads as false, so with no earlier unresolved send this returns
        // silently; during an active send it also returns, because the reply callback will settle
        // the marker itself.
        if (sending.element || !prefs.getBoolean(pendingKey, false)) return
        screens.ui.confirm(
            "Rekonsiliasi pengajuan",
            "Lanjut hanya jika admin memastikan pengajuan sebelumnya TIDAK tercatat. Jika sudah tercatat, kembali ke Beranda; jangan kirim ulang.",
            "Admin memastikan belum tercatat",
            OvertimeReconcileAction(prefs, pendingKey, photos, status),
        )
    }

}
