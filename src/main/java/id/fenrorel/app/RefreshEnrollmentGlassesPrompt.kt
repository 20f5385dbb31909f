/*
 * Asks through an app dialog whether the user wears glasses. It then starts face enrollment with
 * that answer and the compact flag fixed at construction.
 */
package id.fenrorel.app

import androidx.appcompat.app.AlertDialog

internal class RefreshEnrollmentGlassesPrompt(
    private val host: MainActivity,
    private val compact: Boolean,
) : () -> Unit {
    override fun invoke() {
        host.showAppDialog(
            AlertDialog.Builder(host)
                .setTitle("Pakai kacamata?")
                .setItems(
                    arrayOf(
                        "Ya, saya memakai kacamata",
                        "Tidak",
                    ),
                ) { _, index ->
                    host.enrollFace(index == 0, compact)
                }
                .setNegativeButton("Batal", null)
                .create(),
        )
    }
}
