/*
 * Starts the form for a new loan application by delegating to the member screen's `s` object.
 */
package id.fenrorel.app

class AjukanPinjamanBaruAction(private val anggota: KspAnggota) : () -> Unit {
  override fun invoke() { anggota.s.products() }
}
