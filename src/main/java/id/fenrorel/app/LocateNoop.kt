package id.fenrorel.app

// Placeholder stopGps (field `stopGps` di FsmScreens) setelah lokasi didapat.
internal object LocateNoop : () -> Unit {
    /**
     * Calling stop after the fix has arrived has no effect.
     */
    override fun invoke() {}
}
