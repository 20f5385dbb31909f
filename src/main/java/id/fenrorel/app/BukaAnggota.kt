/*
 * Starts a check-in for the chosen member, as a sample when its status is "demo".
 */
package id.fenrorel.app

internal class BukaAnggota(private val lapangan: KspLapangan) : (KspCariAnggota) -> Unit {
    override fun invoke(m: KspCariAnggota) {
        lapangan.checkin(m.id, null, m.nama, contoh = m.status == "demo")
    }
}
