package id.fenrorel.app

// Coba lagi buka detail.
internal class OpenRetry(
    private val screens: FsmScreens,
    private val id: Long,
) : () -> Unit {
    /**
     * Retry repeats the same open call with the captured id.
     */
    override fun invoke() = screens.open(id)
}
