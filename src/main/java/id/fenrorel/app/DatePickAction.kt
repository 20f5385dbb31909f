/*
 * Shows a date picker preset to today in the company time zone and hands the picked day to the
 * week callback as an ISO date string.
 */
package id.fenrorel.app

internal class DatePickAction(private val ui: NativeUi, private val week: (String?) -> Unit) : () -> Unit {
                    override fun invoke() {
                        val now = java.util.Calendar.getInstance(ui.activity.companyTimeZone())
                        // The picker's month is zero-based, so m + 1 is needed: index 2 becomes
                        // month 3 in LocalDate.of.
                        val dialog = android.app.DatePickerDialog(ui.activity, { _, y, m, d ->
                            week(java.time.LocalDate.of(y, m + 1, d).toString())
                        }, now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH))
                        ui.activity.showAppDialog(dialog)
                    }
                }
