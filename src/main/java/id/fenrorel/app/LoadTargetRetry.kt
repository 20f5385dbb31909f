package id.fenrorel.app

private class LoadTargetRetry(
    private val screens: TaskScreens,
) : () -> Unit {
    override fun invoke() {
        // Reloads the whole list rather than any single target.
        screens.loadList()
    }
}
