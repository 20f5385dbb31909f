/*
 * Binds one KspCariAnggota to the pick callback so it takes no arguments.
 */
package id.fenrorel.app

internal class BarisPilih(private val pilih: (KspCariAnggota) -> Unit, private val m: KspCariAnggota) : () -> Unit {
    override fun invoke() = pilih(m)
}
