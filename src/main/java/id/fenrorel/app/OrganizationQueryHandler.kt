/*
 * Debounces organization search. Each text change cancels the pending search, bumps the shared
 * version counter and schedules a new search 350 ms later on the handler.
 */
package id.fenrorel.app

import android.os.Handler
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class OrganizationQueryHandler(
                private val task: Ref.ObjectRef<Runnable?>,
                private val searchVersion: Ref.IntRef,
                private val handler: Handler,
                private val results: LinearLayout,
                private val ui: NativeUi,
                private val dialog: AlertDialog,
            ) : (String) -> Unit {
                override fun invoke(value: String) {
                    // Removing the previous runnable means only the last change within 350 ms
                    // starts a request.
                    task.element?.let(handler::removeCallbacks)
                    // The new counter value lets replies from earlier searches be spotted as stale
                    // and dropped.
                    ++searchVersion.element
                    task.element =
                        Runnable {
                            NativeUi.searchOrganizationsSearch(searchVersion, results, ui, dialog, value)
                        }
                    handler.postDelayed(task.element!!, 350)
                }
            }
