/*
 * Action that calls the activity's refreshUserForFace when invoked.
 */
package id.fenrorel.app

internal class RefreshUserForFaceAction(private val activity: MainActivity) : () -> Unit { override fun invoke() {
        activity.refreshUserForFace()
    } }
