/*
 * Holds one service ticket as an immutable value: text details, nullable optional sections and
 * visit times, lists of actions, checklist items, timeline entries and photos, plus a raw
 * JSONObject kept beside the typed fields.
 */
package id.fenrorel.app

import org.json.JSONObject

/**
 * The generated equals and copy cover every property, raw included, and copy shares the same
 * JSONObject instance rather than cloning it.
 */
data class IspTicket(
    val id: Long,
    val number: String,
    val type: String,
    val typeLabel: String,
    val priorityLabel: String,
    val title: String,
    val complaint: String,
    val status: String,
    val statusLabel: String,
    val statusText: String,
    val customerName: String,
    val customerPhone: String?,
    val address: String,
    val sla: IspSla?,
    val visitTaskId: Long?,
    val visitDate: String?,
    val visitStart: String?,
    val visitEnd: String?,
    val actions: List<IspAction>,
    val checklist: List<IspChecklistItem>,
    val photosMin: Int,
    val photosMax: Int,
    val networkCheckRequired: Boolean,
    val networkCheckLast: IspNetworkCheck?,
    val tracking: IspTracking?,
    val location: IspLocation?,
    val mine: Boolean,
    val timeline: List<IspTimelineEntry>,
    val photoList: List<IspPhoto>,
    val raw: JSONObject,
)
