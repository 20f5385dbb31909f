/*
 * Gives the value of lapangan.s.alive() as a no-argument Boolean function.
 */
package id.fenrorel.app

internal class KspLapanganFotoAktif(
    private val lapangan: KspLapangan,
) : () -> Boolean {
    override fun invoke(): Boolean = lapangan.s.alive()
}
