package id.fenrorel.app

internal class KspLapanganTampilCariPilih(val lapangan: KspLapangan) : (KspCariAnggota) -> Unit {
    /**
     * Members whose status is "demo" are checked in with demo set.
     */
    override fun invoke(m: KspCariAnggota) {
        // the fourth parameter keeps its default value
        lapangan.checkin(m.id, null, m.nama, contoh = m.status == "demo")
    }
}
