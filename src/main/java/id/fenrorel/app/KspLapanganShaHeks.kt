package id.fenrorel.app

internal object KspLapanganShaHeks : (Byte) -> CharSequence {
    /**
     * Two lowercase hex digits per byte, e.g. -1 gives "ff" and 10 gives "0a".
     */
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
