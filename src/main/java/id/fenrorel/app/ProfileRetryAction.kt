/*
 * Retry tap that loads the profile again into the given panel and name view.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView

internal class ProfileRetryAction(
    private val data: LinearLayout,
    private val screens: EmployeeScreens,
    private val name: TextView,
) : () -> Unit {
    override fun invoke() = screens.profileLoad(data, name)
}
