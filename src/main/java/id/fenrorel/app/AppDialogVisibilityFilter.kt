/*
 * Predicate that returns true only for a dialog that is not showing.
 */
package id.fenrorel.app

import android.app.Dialog

internal object AppDialogVisibilityFilter : (Dialog) -> Boolean { override fun invoke(p: Dialog) = !p.isShowing }
