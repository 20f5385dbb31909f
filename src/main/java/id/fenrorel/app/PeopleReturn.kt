/*
 * Callback that returns to the people screen after an action finishes.
 */
package id.fenrorel.app

internal class PeopleReturn(
    private val screens: WorkforceScreens,
) : () -> Unit {
    override fun invoke() {
        screens.people()
    }

}
