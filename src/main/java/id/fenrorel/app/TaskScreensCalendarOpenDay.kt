/*
 * Reopens the task screens on its stored day, reusing the screens' current team value.
 */
package id.fenrorel.app

import java.time.LocalDate

internal class TaskScreensCalendarOpenDay(
    private val screens: TaskScreens,
    private val day: LocalDate
) : () -> Unit {
    override fun invoke() = screens.open(screens.team, day)
}
