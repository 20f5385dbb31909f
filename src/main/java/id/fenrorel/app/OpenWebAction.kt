package id.fenrorel.app

// Transfer bank + PPOB dibuka di web CyGap untuk gelombang ini.
internal class OpenWebAction(private val anggota: KspAnggota) : () -> Unit {
    /**
     * Opens the web app, where transfer and PPOB are handled.
     */
    override fun invoke() = anggota.web()
}
