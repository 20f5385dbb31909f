/*
 * Opens the survey form for one queued survey, keeping its demo flag.
 */
package id.fenrorel.app

internal class KspLapanganItemAntreBuka(
    private val lapangan: KspLapangan,
    private val antre: KspSurveiAntre,
    private val demo: Boolean,
) : () -> Unit {
    override fun invoke() {
        lapangan.surveiForm(antre, demo)
    }
}
