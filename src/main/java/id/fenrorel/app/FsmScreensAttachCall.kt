/*
 * Handles an upload reply on the UI thread. A reply from an older generation is ignored. A failure
 * redraws the screen and shows the error. A success passes on the new evidence id, then redraws
 * the checklist or reopens the item with id.
 */
package id.fenrorel.app

/** Upload reply: reports the new evidence id, then redraws the checklist or reopens the ticket. */
internal class FsmScreensAttachCall(
    private val screens: FsmScreens, private val gen: Int, private val done: (Long) -> Unit,
    private val kind: String, private val id: Long
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = screens.activity.runOnUiThread {
        if (gen != screens.gen) return@runOnUiThread
        screens.busy = false
        if (!r.success) {
            screens.render()
            screens.ui.message(
                "Foto belum terunggah",
                FsmContract.error(r.status, r.json)
            )
            return@runOnUiThread
        }
        // A missing evidence object or id gives 0, so done is skipped.
        val eid = r.json.optJSONObject("evidence")?.optLong("id") ?: 0L
        if (eid > 0L) done(eid)
        if (kind == "checklist") screens.render() else screens.open(id)
    }
}
