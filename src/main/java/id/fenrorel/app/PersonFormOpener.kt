/*
 * Callback that opens an empty person form for adding a new employee.
 */
package id.fenrorel.app

internal class PersonFormOpener(
    private val screens: WorkforceScreens,
) : () -> Unit {
    override fun invoke() {
        screens.personForm(null)
    }

}
