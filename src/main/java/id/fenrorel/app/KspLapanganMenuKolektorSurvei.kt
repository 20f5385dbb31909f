package id.fenrorel.app

internal class KspLapanganMenuKolektorSurvei(
    private val lapangan: KspLapangan,
) : () -> Unit {
    /**
     * Menu action bound to lapangan.survei(); it holds no state.
     */
    override fun invoke() = lapangan.survei()
}
