package id.fenrorel.app

/** Pilihan tier di daftar produk tidak memicu tindakan apa pun. */
internal object ProductTierIgnore : (KspTier) -> Unit {
    /**
     * Empty body: any tier passed in is dropped.
     */
    override fun invoke(ignored: KspTier) {}
}
