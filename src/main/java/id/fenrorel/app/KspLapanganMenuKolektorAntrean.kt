package id.fenrorel.app

internal class KspLapanganMenuKolektorAntrean(
    private val lapangan: KspLapangan,
) : () -> Unit {
    /**
     * Uses antrean's default argument, unlike the post-send refresh with true.
     */
    override fun invoke() = lapangan.antrean()
}
