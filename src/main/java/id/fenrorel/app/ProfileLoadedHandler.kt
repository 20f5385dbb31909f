/*
 * Fills the profile panel from a load result. With no profile it shows the error and a reload
 * button; otherwise it sets the name and lists the fields as label and value rows.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView

internal class ProfileLoadedHandler(
    private val data: LinearLayout,
    private val screens: EmployeeScreens,
    private val name: TextView,
) : (OwnProfile?, String?) -> Unit {
    override fun invoke(profile: OwnProfile?, error: String?) {
        data.removeAllViews()
        if (profile == null) {
            screens.caption(data, error ?: "Profil belum dapat dimuat.")
            // The retry reuses the same panel and name view, so a reload redraws in place.
            screens.ui.add(data, screens.ui.button("Muat ulang profil", false, ProfileRetryAction(data, screens, name)), top = 12)
        } else {
            name.text = profile.name
            // A LinkedHashMap keeps the rows in the order they are written here.
            val rows = linkedMapOf(
                "Email" to profile.email, "Nomor telepon" to profile.phone,
                "ID karyawan / NIS" to profile.number, "Username" to profile.username,
                "Jabatan" to profile.position, "Departemen" to profile.department, "Tim" to profile.team,
                "Jenis kepegawaian" to profile.employment, "Tanggal bergabung" to profile.joined?.toString(),
                "Peran perusahaan" to profile.role,
            )
            for ((label, value) in rows) {
                screens.caption(data, label)
                // Missing values show a placeholder rather than being skipped, so every label
                // always appears.
                screens.ui.add(data, screens.ui.text(value ?: "Belum diisi", 15f, screens.ui.black, true),
                    top = 5)
            }
            if (!profile.photoAvailable) screens.caption(data, "Foto profil belum tersedia atau belum disetujui.")
        }
    }
}
