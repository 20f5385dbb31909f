/*
 * Action that calls recreate on the activity when invoked.
 */
package id.fenrorel.app

internal class RecreateAction(private val activity: MainActivity) : () -> Unit { override fun invoke() = activity.recreate() }
