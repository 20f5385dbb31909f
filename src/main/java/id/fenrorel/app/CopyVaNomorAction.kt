/*
 * Invoking this passes this VA's nomor to anggota.copy.
 */
package id.fenrorel.app

internal class CopyVaNomorAction(private val anggota: KspAnggota, private val va: KspVa) : () -> Unit {
    override fun invoke() = anggota.copy(va.nomor)
}
