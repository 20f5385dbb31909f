package id.fenrorel.app

// Aksi kosong bawaan untuk tombol utama.
internal object PrimaryBarGoNoop : () -> Unit {
    /**
     * Invoking this has no effect on screen or queue state.
     */
    override fun invoke() {}
}
