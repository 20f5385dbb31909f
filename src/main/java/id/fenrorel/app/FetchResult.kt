/*
 * Applies a message fetch reply for room id, for either newer messages or an older page. On
 * success it merges messages into the loaded map and updates paging, the unread count, sounds and
 * the drawing. On failure it records an error and, on 403 or 404, clears the cached content.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class FetchResult(
    private val s: IChatScreens,
    private val older: Boolean,
    private val id: Long,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        s.loading = false
        // If any message fails to parse, the reply is treated like a failed request.
        val incoming = if (r.success) {
            runCatching {
                IChatContract.list(r.json, "messages").map { IChatMessage.parse(it, id) }
            }.getOrNull()
        } else {
            null
        }
        if (incoming == null) {
            s.firstLoad = false
            s.threadError = r.error ?: "Pesan belum dapat dibaca. Ketuk Coba lagi."
            if (r.status in setOf(403, 404)) {
                s.loaded.clear()
                s.images?.clear()
                s.detail = null
                s.setPermission()
            }
            s.updateStatus()
            s.redraw()
            return
        }
        val initial = s.firstLoad
        val atBottom = s.isBottom()
        // This snapshot is taken before merging and compared afterward to choose between a full
        // redraw and a cheaper latest update.
        val oldContent = s.loaded.values.map { it.raw.toString() }
        val newestBeforeMerge = s.loaded.keys.maxOrNull()
        val arrivals = ChatTimelinePolicy.arrivals(
            incoming,
            newestBeforeMerge,
            initial,
            older || s.focusedMessage != null,
        )
        incoming.forEach { s.loaded[it.id] = it }
        // Only older-page or first loads update this flag; it is set when the page holds exactly
        // 50 messages.
        if (older || initial) s.more = incoming.size == 50
        val hadError = s.threadError != null
        s.firstLoad = false
        s.threadError = null
        s.historyButton?.isEnabled = true
        val followLatest = ChatTimelinePolicy.followLatest(initial, older, atBottom, s.forceLatest)
        if (!older) {
            s.forceLatest = false
        }
        // Arrivals that the view will not scroll to are counted as unread below.
        if (!followLatest) {
            s.unreadBelow += arrivals.size
        }
        arrivals.forEach { message ->
            ChatSounds.received(
                s.a,
                s.a.chatCompany(),
                s.a.chatUser(),
                id,
                message.id,
            )
        }
        val changed = oldContent != s.loaded.values.map { it.raw.toString() }
        if (changed || initial || older || hadError) {
            s.redraw(followLatest)
        } else {
            s.updateLatest()
        }
        // Delivery is acknowledged up to the highest incoming id, and the reply to that request is
        // ignored.
        incoming.maxOfOrNull { it.id }?.let { uptoValue ->
            s.request(
                "/api/v1/chat/delivered",
                JSONObject().put("room_id", id).put("upto", uptoValue),
                DeliveredReply,
            )
        }
        s.updateStatus()
        s.refreshSignals()
        // Only non-older fetches clear forceLatest, so an older page that leaves it set triggers a
        // newer fetch.
        if (older && s.forceLatest) {
            s.fetch(false)
        }
    }
}
