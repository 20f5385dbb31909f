package id.fenrorel.app

import org.json.JSONObject

// Kirim aksi "depart" untuk tiket. Class top-level, capture screens + ticket.
internal class PrimaryBarDepart(
    private val screens: FsmScreens,
    private val ticket: FsmTicket,
) : () -> Unit {
    override fun invoke() {
        // Depart carries no extra fields, so an empty JSON object is sent.
        screens.mutate(ticket.id, "depart", JSONObject())
    }
}
