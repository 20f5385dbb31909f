/*
 * Sends an already reviewed overtime request after the user confirms it. It rechecks that
 * submitting is allowed and re-attaches the photos into the body. It then stores a pending marker
 * and locks the form. Finally it posts the body with an idempotency key derived from its JSON
 * text, and hands the reply to OvertimeSubmitReplyCallback. The shared sending flag, the
 * pendingKey marker and photos.frozen stay set until that callback or the reconcile action clears
 * them.
 */
package id.fenrorel.app

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class OvertimeSendAction(
    private val sending: Ref.BooleanRef,
    private val prefs: SharedPreferences,
    private val pendingKey: String,
    private val screens: WorkforceScreens,
    private val photos: OvertimePhotos,
    private val body: JSONObject,
    private val status: TextView,
    private val submitKey: OvertimeSubmitKey,
    private val count: Int,
) : () -> Unit {
    override fun invoke() {
        // Rechecked at confirm time because a send or an unresolved submission may have started
        // after the review dialog opened.
        if (!OvertimeFormRules.canSubmit(sending.element, prefs.getBoolean(pendingKey, false)))
            return
        // Attachment errors are shown as a message and stop the send, instead of propagating out
        // of the dialog action.
        val attached = runCatching { photos.attach(body) }
        attached.exceptionOrNull()?.let {
            screens.ui.message(
                "Lampiran belum siap",
                it.message ?: "Periksa semua lampiran.",
            )
        }
        if (attached.isFailure) return
        attached.getOrThrow()
        // Persist the in-flight marker before the network exchange begins.
        if (!prefs.edit().putBoolean(pendingKey, true).commit()) {
            // commit() writes synchronously and returns false on failure; without the stored
            // marker a later uncertain result could not be caught by the reconcile check, so
            // nothing is sent.
            screens.ui.message(
                "Pengajuan belum dikirim",
                "Penanda pengiriman tidak dapat disimpan. Periksa ruang penyimpanan.",
            )
            return
        }
        // Set only after the marker is stored, so every in-flight send also has a persisted
        // pending marker.
        sending.element = true
        photos.frozen = true
        status.text = "Mengirim pengajuan. Jangan mengirim ulang."
        screens.activity.overtimeRequest(
            "/api/v1/overtime",
            body,
            idempotencyKey = submitKey.forBody(body.toString()),
            onReply = OvertimeSubmitReplyCallback(
                    sending,
                    prefs,
                    pendingKey,
                    photos,
                    screens,
                    count,
                    status,
            ),
        )
    }

}
