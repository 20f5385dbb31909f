/*
 * Opens the task's coordinates in a map app through a geo intent. If no app can take it, a message
 * is shown instead.
 */
package id.fenrorel.app

import android.content.Intent
import android.net.Uri

internal class DetailMapAction(
    private val lat: Double?,
    private val lng: Double?,
    private val location: String,
    private val screens: TaskScreens,
    private val task: WorkTask,
) : () -> Unit {
    override fun invoke() {
        // A blank location falls back to the task title as the label, URI-encoded for the query.
        val label = Uri.encode(location.ifBlank { task.title })
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng($label)")
        // Exceptions from startActivity, such as a missing map activity, are captured here rather
        // than thrown.
        val opened = runCatching {
            screens.a.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.exceptionOrNull()
        if (opened != null) {
            screens.ui.message("Peta tidak tersedia", "Pasang aplikasi peta untuk membuka lokasi tugas.")
        }
    }
}
