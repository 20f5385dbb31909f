package id.fenrorel.app

// Buka detail. Class top-level, capture screens + id sebagai field val.
internal class OpenAction(
    private val screens: FsmScreens,
    private val id: Long,
) : () -> Unit {
    /**
     * Opens the ticket id captured when this action was built.
     */
    override fun invoke() = screens.open(id)
}
