/*
 * Stores the location fix received from lapangan.lokasi into the shared reference.
 */
package id.fenrorel.app

import kotlin.jvm.internal.Ref

internal class CheckinTitikLokasi(private val titik: Ref.ObjectRef<KspTitik>) : (KspTitik) -> Unit {
    override fun invoke(it: KspTitik) { titik.element = it }
}
