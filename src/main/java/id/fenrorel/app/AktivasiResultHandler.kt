/*
 * Delivers an activation outcome on the UI thread: on success it returns to the login screen with
 * the username saved, otherwise it passes the message to gagal.
 */
package id.fenrorel.app

internal class AktivasiResultHandler(
    private val activity: MainActivity,
    private val net: KspAktivasiNet,
    private val gagal: (String) -> Unit,
    private val h: KspAktivasiNet.Halaman
) : (Boolean, String?, String) -> Unit {
    override fun invoke(
        ok: Boolean,
        username: String?,
        pesan: String
    ) {
        activity.runOnUiThread {
            // The identity check drops replies from a replaced KspAktivasiNet or ones arriving
            // after the activity is destroyed.
            if (activity.isDestroyed || activity.aktivasiNet !== net) return@runOnUiThread
            if (ok) {
                // The reply's username wins over the page's username, and if both are null nothing
                // is recorded.
                activity.aktivasiNet = null
                (username ?: h.username)?.let {
                    activity.recordLoginInput(it)
                    activity.persistLoginChoice()
                }
                activity.showLogin()
                activity.ui.message(
                    "Akun aktif",
                    "Kata sandi tersimpan. Masuk dengan username dan kata sandi baru Anda."
                )
            } else gagal(pesan)
        }
    }
}
