/*
 * Starts a GPS fix for evidence on the open ticket, passes the result to EditBuktiLocateCallback,
 * and stores what IspGps.fix returns in screens.stopGps.
 */
package id.fenrorel.app

// Ambil lokasi untuk bukti bila tiket yang dibuka masih tiket yang sama.
internal class EditBuktiAction(
    private val screens: FsmScreens,
    private val gen: Int,
    private val id: Long,
    private val label: String,
    private val langkah: String,
    private val jenis: String,
) : () -> Unit {
    override fun invoke() {
        // Does nothing if the screen generation changed or the open detail no longer shows ticket
        // id.
        if (gen != screens.gen || screens.detail?.ticket?.id != id) return
        screens.locating = true
        screens.render()
        val callback = EditBuktiLocateCallback(screens, gen, id, label, langkah, jenis)
        screens.stopGps = IspGps.fix(screens.activity) { f, err -> callback(f, err) }
    }
}
