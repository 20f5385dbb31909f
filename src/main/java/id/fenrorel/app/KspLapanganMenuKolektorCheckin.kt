package id.fenrorel.app

internal class KspLapanganMenuKolektorCheckin(
    private val lapangan: KspLapangan,
) : () -> Unit {
    /**
     * Opens member search; the chosen member goes straight to check-in.
     */
    override fun invoke() = lapangan.cariAnggota(KspLapanganMenuKolektorCheckinAnggota(lapangan))
}
