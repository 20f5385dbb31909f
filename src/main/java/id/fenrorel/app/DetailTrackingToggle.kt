/*
 * Toggles location sharing for a task. An active session stops at once. Otherwise the user must
 * first accept a consent dialog, whose confirm button runs DetailTrackingRequest.
 */
package id.fenrorel.app

internal class DetailTrackingToggle(
    private val task: WorkTask,
    private val screens: TaskScreens,
) : () -> Unit {
    override fun invoke() {
        // Stopping needs no confirmation, and the screen's tracking state is refreshed straight
        // after.
        if (TaskLocationSession.active(task.id)) {
            TaskLocationSession.stop(task.id)
            screens.updateTrackingState()
        } else {
            screens.ui.confirm(
                "Bagikan lokasi selama tugas?",
                "CyGap mengumpulkan dan mengirim lokasi akurat Anda kepada pihak perusahaan yang berwenang untuk pemantauan tugas, termasuk saat aplikasi di latar belakang atau layar mati. Notifikasi lokasi tetap tampil. Berhenti saat tugas selesai, keluar akun, atau Anda menekan Hentikan.",
                "Aktifkan",
                DetailTrackingRequest(screens, task)
            )
        }
    }
}
