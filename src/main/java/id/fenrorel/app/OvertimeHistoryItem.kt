/*
 * Holds one parsed overtime entry and derives display text from it: a time range with an optional
 * zone label, and an Indonesian status label.
 */
package id.fenrorel.app

data class OvertimeHistoryItem(
    val id: Long, val date: String, val start: String, val end: String, val status: String, val reason: String, val attachments: List<OvertimeAttachmentRef>, val zoneLabel: String? = null
) {
    /**
     * For example, start 08:30, end 10:00 and zoneLabel "A" give "08:30–10:00 A".
     */
    val hours: String get() = "$start–$end" + (zoneLabel?.let { " $it" } ?: "")
    val statusLabel: String get() = when (status) {
        "pending_supervisor" -> "Menunggu atasan"
        "pending_hr" -> "Menunggu HR"
        "approved" -> "Disetujui"
        "rejected" -> "Ditolak"
        "cancelled" -> "Dibatalkan"
        else -> "Status tidak dikenal"
    }
}
