/*
 * Sends a picked location as a chat message: the coordinates become a location payload that is
 * queued in the outbox, saved, then submitted.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class AttachmentLocation(
    private val s: IChatScreens,
) : (Double, Double) -> Unit {
    override fun invoke(
        lat: Double,
        lng: Double,
    ) {
        val room = s.roomId
        // With no open room, the location is dropped without notice.
        if (room != null) {
            val payload =
                JSONObject()
                    .put("kind", "location")
                    .put("lat", lat)
                    .put("lng", lng)
            val pending = s.outbox.add(room, payload)
            s.persistOutbox()
            s.submit(pending)
        }
    }
}
