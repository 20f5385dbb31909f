package id.fenrorel.app

// Callback kosong bawaan untuk kartu foto.
internal object PhotoCardDoneNoop : (Long) -> Unit {
    /**
     * The photo id argument is ignored; invoking has no effect.
     */
    override fun invoke(it: Long) {}
}
