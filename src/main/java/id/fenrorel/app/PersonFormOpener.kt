package id.fenrorel.app

/**
 * Passes null so the form opens without an existing employee.
 */
private class PersonFormOpener(
    private val screens: WorkforceScreens,
) : () -> Unit {
    override fun invoke() {
        screens.personForm(null)
    }

}
