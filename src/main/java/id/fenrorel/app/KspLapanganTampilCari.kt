/*
 * When invoked, starts lapangan.cariAnggota and passes it a KspLapanganTampilCariPilih for the
 * selection.
 */
package id.fenrorel.app

private class KspLapanganTampilCari(val lapangan: KspLapangan) : () -> Unit {
    override fun invoke() {
        lapangan.cariAnggota(KspLapanganTampilCariPilih(lapangan))
    }
}
