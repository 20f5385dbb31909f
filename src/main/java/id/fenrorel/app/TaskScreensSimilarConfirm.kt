/*
 * Asks the user whether a suggested similar task matches, showing its title; confirming reuses it
 * through TaskScreensReuseTask.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class TaskScreensSimilarConfirm(
    private val screens: TaskScreens,
    private val item: JSONObject
) : () -> Unit {
    override fun invoke() = screens.ui.confirm(
        "Apakah pekerjaan ini sama?", label(item, "title"), "Ya, gunakan",
        TaskScreensReuseTask(screens, item),
    )
}
