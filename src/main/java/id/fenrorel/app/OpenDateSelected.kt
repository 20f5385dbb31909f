/*
 * Reopens the list on the first date given, keeping the team flag; the second date is ignored.
 */
package id.fenrorel.app

import java.time.LocalDate

internal class OpenDateSelected(
    private val screens: TaskScreens,
) : (LocalDate, LocalDate?) -> Unit {
    override fun invoke(d: LocalDate, date: LocalDate?) {
        screens.open(screens.team, d)
    }
}
