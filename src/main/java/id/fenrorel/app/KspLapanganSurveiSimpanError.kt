/*
 * Hands the KspPesan.dari message for a failed reply to lapangan's error call.
 */
package id.fenrorel.app

internal class KspLapanganSurveiSimpanError(val lapangan: KspLapangan) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        lapangan.s.error(KspPesan.dari(r))
    }
}
