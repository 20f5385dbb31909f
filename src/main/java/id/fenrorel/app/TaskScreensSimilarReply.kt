/*
 * Handles a similar-task lookup reply. When the reply carries a similar object, it adds a button
 * to the suggestion layout that opens a reuse confirmation. A shared version counter lets replies
 * to older lookups be dropped.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class TaskScreensSimilarReply(
    private val version: Int,
    private val similarVersion: Ref.IntRef,
    private val screens: TaskScreens,
    private val suggestion: LinearLayout
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // A newer lookup has started since this one was sent
        if (version != similarVersion.element) return
        val item = if (r.success) r.json.optJSONObject("similar") else null
        if (item != null) screens.ui.add(
            suggestion, screens.ui.button(
                "Pakai pekerjaan sebelumnya?", false,
                TaskScreensSimilarConfirm(screens, item),
            ), bottom = 8,
        )
    }
}
