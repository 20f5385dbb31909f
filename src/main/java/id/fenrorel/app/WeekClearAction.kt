/*
 * Calls the week callback with null, the counterpart of the date string that DatePickAction
 * passes.
 */
package id.fenrorel.app

internal class WeekClearAction(private val week: (String?) -> Unit) : () -> Unit {
                    override fun invoke() {
                        week(null)
                    }
                }
