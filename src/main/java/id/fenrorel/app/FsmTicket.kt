/*
 * Immutable ticket record; the SLA, priority, service window and list-site fields have empty or
 * null defaults, so callers may leave them out.
 */
package id.fenrorel.app

// A worksheet row; listSite carries the site captured off the list row, if any.
data class FsmTicket(
    val id: Long,
    val number: String,
    val siteId: Long,
    val status: String,
    val title: String,
    val description: String,
    val category: String,
    val severity: String,
    val escalation: String,
    val bastReference: String,
    val actionTakenEn: String,
    val createdAt: String?,
    val arrivalAt: String?,
    val resolvedAt: String?,
    val technicianName: String,
    val priorityLabel: String = "",
    val slaDueAt: String? = null,
    val slaRemainingSeconds: Long? = null,
    val priority: String = "",
    val serviceWindow: String = "",
    val listSite: FsmSite? = null,
) {
    /**
     * Derived on every read from the raw status through FsmContract, so it is never stored and
     * always matches status.
     */
    val statusLabel: String get() = FsmContract.statusLabel(status)
}
