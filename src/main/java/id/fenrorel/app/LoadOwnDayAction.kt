/*
 * Deferred action that calls loadOwnDay with the date captured at construction.
 */
package id.fenrorel.app

internal class LoadOwnDayAction(private val activity: MainActivity, private val date: String) :
    () -> Unit {
    override fun invoke() {
        activity.loadOwnDay(date)
    }
}
