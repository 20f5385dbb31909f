/*
 * Shows a failed suggestion request as an error message built from the reply.
 */
package id.fenrorel.app

internal class KspLapanganSurveiAiGagal(
    private val lapangan: KspLapangan,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = lapangan.s.error(KspPesan.dari(r))
}
