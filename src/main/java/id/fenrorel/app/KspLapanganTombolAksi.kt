/*
 * When invoked, sends t.label with layar to lapangan.tanya, with a null third argument.
 */
package id.fenrorel.app

internal class KspLapanganTombolAksi(val lapangan: KspLapangan, val t: KspSaranTombol, val layar: String) : () -> Unit {
    override fun invoke() {
        lapangan.tanya(t.label, layar, null)
    }
}
