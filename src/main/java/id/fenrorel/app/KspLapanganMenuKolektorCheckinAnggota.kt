package id.fenrorel.app

internal class KspLapanganMenuKolektorCheckinAnggota(
    private val lapangan: KspLapangan,
) : (KspCariAnggota) -> Unit {
    /**
     * Checks in the chosen member; status "demo" marks the check-in as demo.
     */
    override fun invoke(m: KspCariAnggota) = lapangan.checkin(m.id, null, m.nama, contoh = m.status == "demo")
}
