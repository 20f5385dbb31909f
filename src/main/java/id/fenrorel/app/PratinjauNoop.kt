package id.fenrorel.app

// Placeholder kosong untuk aksi pratinjau.
internal object PratinjauNoop : () -> Unit {
    /**
     * Invoking this has no effect on screen or queue state.
     */
    override fun invoke() {}
}
