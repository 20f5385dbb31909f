/*
 * Writes each point it receives into the shared reference that the save actions read, replacing
 * any earlier point.
 */
package id.fenrorel.app

import kotlin.jvm.internal.Ref

internal class KspLapanganSurveiLokasiTitik(
    private val titik: Ref.ObjectRef<KspTitik?>,
) : (KspTitik) -> Unit {
    override fun invoke(it: KspTitik) {
        titik.element = it
    }
}
