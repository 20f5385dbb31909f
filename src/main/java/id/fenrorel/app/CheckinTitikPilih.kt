/*
 * Stores a picked point into the shared reference, replacing any earlier one.
 */
package id.fenrorel.app

import kotlin.jvm.internal.Ref

internal class CheckinTitikPilih(private val titik: Ref.ObjectRef<KspTitik>) : (KspTitik) -> Unit {
    override fun invoke(it: KspTitik) { titik.element = it }
}
