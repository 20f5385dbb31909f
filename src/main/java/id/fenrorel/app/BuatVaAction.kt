/*
 * Turns the VA form's three selections into a create-VA body and passes a VaBuatRequest to
 * anggota.s.authorize under ksp.self. A bank index outside info.bank, such as -1, throws
 * IllegalArgumentException.
 */
package id.fenrorel.app

internal class BuatVaAction(
    private val info: KspGatewayInfo,
    private val bank: NativeForm.Selection,
    private val tujuan: NativeForm.Selection,
    private val loans: List<KspPinjamanAktif>,
    private val loan: NativeForm.Selection,
    private val anggota: KspAnggota
) : () -> Unit {
    override fun invoke() {
        val bk = info.bank.getOrNull(bank.index) ?: throw IllegalArgumentException("Pilih bank.")
        val tj = if (tujuan.index == 1) "angsuran" else "simpanan_sukarela"
        val ln = if (tj == "angsuran") loans.getOrNull(loan.index)?.id else null
        // Any tujuan index but 1 gives simpanan_sukarela with ln null, so the key text ends in
        // "|null".
        val b = KspVaList.buat(bk, tj, ln, anggota.once.key("va/buat", "$bk|$tj|$ln"))
        anggota.s.authorize("ksp.self", VaBuatRequest(anggota, b))
    }
}
