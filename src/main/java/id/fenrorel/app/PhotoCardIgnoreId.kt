package id.fenrorel.app

// Lihat PhotoCardDoneNoop.
internal object PhotoCardIgnoreId : (Long) -> Unit {
    /**
     * Same empty behaviour as PhotoCardDoneNoop; the id is ignored.
     */
    override fun invoke(it: Long) {}
}
