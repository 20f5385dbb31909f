/*
 * Builds and refreshes a card that shows the user's assignment location for a chosen date and lets
 * them pick another. Each call to append bumps a shared epoch, so callbacks from older cards stop
 * acting. Reads go through the activity's service request, and saves go through the injected post
 * function. A sent but unconfirmed mutation stays in pending across cards until a read or reply
 * confirms it or a known rejection clears it. While it is set, the date and location pickers are
 * disabled.
 */
package id.fenrorel.app

import android.graphics.Color
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class AssignmentScreens(
    private val activity: MainActivity,
    private val ui: NativeUi,
    private val post: (String, JSONObject, String, (ApiReply) -> Unit) -> Unit
) {
    /**
     * Counts the cards built by append; a card's callbacks act only while its stamp still equals
     * this value.
     */
    private var epoch = 0
    /**
     * Holds the mutation that was sent but not yet confirmed by a parsed reply; it outlives a
     * single card, so a new card starts on its date and keeps offering a retry.
     */
    private var pending: AssignmentMutation? = null
    private val navy = 0xFF062740.toInt()
    private val blue = 0xFF1273D4.toInt()
    private val border = 0xFFE7E7EB.toInt()

    fun append(parent: LinearLayout, defaultDate: String) {
        epoch++
        val stamp = epoch
        val card = ui.card()
        card.background = ui.shape(Color.WHITE, 12, border)
        ui.add(parent, card, 0, 14)
        // Picks the pending mutation's date first, then defaultDate if it is still an allowed
        // date, otherwise the first allowed date.
        var date = pending?.date ?: defaultDate.takeIf { it in AssignmentContract.dates() } ?: AssignmentContract.dates().first()
        var state: AssignmentState? = null
        var busy = false

        // False once a newer card replaced this one, it left the window or the activity is gone
        fun current() = stamp == epoch && card.isAttachedToWindow && !activity.isDestroyed

        // Declared ahead so that load and submit, built before it, can call it; it is assigned
        // before its first call at the end of append.
        lateinit var render: (String?) -> Unit

        val load = lambda@{
            // While a request is in flight, further calls are ignored, so repeated taps can't
            // start parallel reads.
            if (!current() || busy || !activity.interactionReady()) return@lambda
            busy = true
            state = null
            render("Memuat lokasi penugasan…")
            activity.serviceRequest(AssignmentContract.readPath(date)) { reply ->
                if (!current()) return@serviceRequest
                busy = false
                // A failed reply or a payload that throws while parsing yields null, which renders
                // the reply's error or a generic retry notice.
                val parsed = if (reply.success) runCatching { AssignmentContract.parse(reply.payload, date) }.getOrNull() else null
                state = parsed
                // A read that already shows the pending choice clears it, as when a save went
                // through but its reply was not received.
                pending?.let { if (parsed != null && it.confirmedBy(parsed)) pending = null }
                render(if (parsed == null) reply.error ?: "Lokasi belum dapat dimuat. Coba lagi." else null)
            }
        }
        val submit = lambda@{ operation: AssignmentMutation ->
            if (!current() || busy || !activity.interactionReady()) return@lambda
            // A mutation built for a date that has since dropped out of the allowed list is
            // discarded instead of sent.
            if (operation.date !in AssignmentContract.dates()) {
                pending = null
                render("Tanggal pilihan sudah lewat. Muat ulang untuk memeriksa hasil sebelumnya.")
                return@lambda
            }
            pending = operation
            busy = true
            render("Menyimpan lokasi penugasan…")
            post(AssignmentContract.PATH, operation.body(), operation.key) { reply ->
                if (!current()) return@post
                busy = false
                val parsed = if (reply.success) runCatching { AssignmentContract.parse(reply.payload, operation.date) }.getOrNull() else null
                // Only a parsed reply that confirms this operation counts as saved.
                if (parsed != null && operation.confirmedBy(parsed)) {
                    pending = null
                    state = parsed
                    render("Lokasi penugasan tersimpan.")
                } else {
                    // Only these status and code pairs clear pending and state. For example, 409
                    // with CONFLICT clears them, but 409 with any other code, or a 500, keeps
                    // pending so the same operation can be retried.
                    if (reply.status in listOf(400, 403, 404, 409, 422) && reply.errorCode in setOf("VALIDATION_FAILED", "FORBIDDEN", "NOT_FOUND", "CONFLICT")) {
                        pending = null
                        state = null
                    }
                    render(reply.error ?: "Hasil penyimpanan belum terkonfirmasi. Periksa status atau coba lagi.")
                }
            }
        }
        fun add(text: String) { ui.add(card, ui.text(text, 14f, navy), 0, 10) }
        // Clicks are ignored once the card is stale or busy, even if the button was drawn enabled.
        fun button(label: String, primary: Boolean = false, enabled: Boolean = true, action: () -> Unit) = ui.button(label, primary) {
            if (!current() || busy) return@button
            action()
        }.also {
            it.background = ui.shape(if (primary) blue else Color.WHITE, 12, border)
            it.setTextColor(if (primary) Color.WHITE else navy)
            it.minHeight = ui.dp(48)
            it.isEnabled = enabled
            it.alpha = if (enabled) 1f else .5f
            ui.add(card, it, 0, 12)
        }
        // Rebuilds every view of the card from date, state, busy and pending; notice adds an
        // optional message line.
        render = lambda@{ notice ->
            card.removeAllViews()
            ui.add(card, ui.text("Lokasi penugasan", 20f, navy, true))
            button("Tanggal: $date", enabled = !busy && pending == null) {
                val dates = AssignmentContract.dates()
                // The choice handler rechecks staleness, busy and pending because they can change
                // while the dialog is open.
                AlertDialog.Builder(activity).setTitle("Pilih tanggal penugasan")
                    .setSingleChoiceItems(dates.toTypedArray(), dates.indexOf(date)) { dialog, choice ->
                        dialog.dismiss(); if (!current() || busy || pending != null) return@setSingleChoiceItems
                        date = dates[choice]; load()
                    }.setNegativeButton("Batal", null).show()
            }
            notice?.let(::add)
            state?.let { value ->
                val selected = value.selected
                add(selected?.let { "Lokasi: ${it.name}" } ?: "Belum ada lokasi penugasan.")
                // Changing is offered only when allowed, when the location was not set by the
                // schedule, and when there is more than one option; otherwise the reason shown is
                // lockedReason or one derived in this order.
                if (value.canChange && selected?.source != "schedule" && value.options.size > 1) {
                    if (pending == null && !busy) {
                        button("Pilih lokasi", primary = true) {
                            val names = value.options.map { it.name + if (it.address.isBlank()) "" else "\n${it.address}" }
                            // The choice handler also drops the pick if state was replaced while
                            // the dialog was open, using an identity check against value.
                            AlertDialog.Builder(activity).setTitle("Pilih lokasi penugasan")
                                .setSingleChoiceItems(names.toTypedArray(), value.options.indexOfFirst { it.id == value.selected?.locationId }) { dialog, choice ->
                                    dialog.dismiss(); if (!current() || busy || pending != null || state !== value) return@setSingleChoiceItems
                                    // If building the mutation throws, the card reloads instead of
                                    // submitting.
                                    val operation = runCatching { AssignmentContract.mutation(value, value.options[choice].id, AssignmentContract.dates()) }.getOrNull()
                                    operation?.let(submit) ?: load()
                                }.setNegativeButton("Batal", null).show()
                        }
                    }
                } else add(value.lockedReason ?: if (selected?.source == "schedule") "Lokasi ditetapkan dalam jadwal oleh SPV." else if (value.options.isEmpty()) "Belum ada kantor yang diizinkan. Hubungi HR." else if (value.options.size == 1) "Hanya satu kantor yang diizinkan. Minta HR menambah kantor penugasan Anda." else "Lokasi penugasan tidak dapat diubah.")
            }
            pending?.let { operation ->
                add("Pilihan belum terkonfirmasi; tanggal dan lokasi tidak dapat diganti sampai hasil diperiksa.")
                // Retry is offered unless a loaded state reports the location as not allowed; with
                // no state loaded, the null result passes the check.
                if (state?.allows(operation.locationId) != false) button("Coba simpan lagi", primary = true, enabled = !busy) { submit(operation) }
            }
            button("Muat ulang lokasi", enabled = !busy) { load() }
        }
        // The first render shows only the header and buttons. Load is posted so that it runs after
        // the card is attached, since current requires attachment.
        render(null); card.post { if (current()) load() }
    }
}
