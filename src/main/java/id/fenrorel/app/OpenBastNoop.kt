package id.fenrorel.app

// Placeholder kosong untuk aksi BAST.
internal object OpenBastNoop : () -> Unit {
    /**
     * Invoking this has no effect on screen or queue state.
     */
    override fun invoke() {}
}
