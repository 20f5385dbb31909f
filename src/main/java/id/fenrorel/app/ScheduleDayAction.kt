/*
 * Opens the task for one schedule day, built from the id, the active company id and the parsed
 * date.
 */
package id.fenrorel.app

internal class ScheduleDayAction(
                        private val ui: NativeUi,
                        private val id: Long,
                        private val date: String,
                    ) : () -> Unit {
                        override fun invoke() {
                            // A date string that fails to parse gives null, and the tap then does
                            // nothing.
                            val day = runCatching { java.time.LocalDate.parse(date) }.getOrNull()
                            if (day != null) ui.activity.openTask(TaskTarget(id, ui.activity.activeCompanyId(), false, day))
                        }
                    }
