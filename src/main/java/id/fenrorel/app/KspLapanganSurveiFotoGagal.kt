/*
 * Shows a failed photo upload as an error message built from the reply.
 */
package id.fenrorel.app

internal class KspLapanganSurveiFotoGagal(
    private val lapangan: KspLapangan,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        lapangan.s.error(KspPesan.dari(r))
    }
}
