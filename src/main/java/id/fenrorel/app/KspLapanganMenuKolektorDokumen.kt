package id.fenrorel.app

internal class KspLapanganMenuKolektorDokumen(
    private val lapangan: KspLapangan,
) : () -> Unit {
    /**
     * Opens the document flow with null as its argument.
     */
    override fun invoke() = lapangan.dokumen(null)
}
