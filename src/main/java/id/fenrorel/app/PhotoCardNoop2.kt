package id.fenrorel.app

// Lihat PhotoCardNoop1.
internal object PhotoCardNoop2 : (Long) -> Unit {
    /**
     * Same empty behaviour as PhotoCardNoop1; the id is ignored.
     */
    override fun invoke(it: Long) {}
}
