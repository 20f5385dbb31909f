/*
 * Search-text callback that re-renders the same employee rows into the list, passing the typed
 * text to renderPeople.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class PeopleSearchListener(
    private val list: LinearLayout,
    private val rows: List<Employee>,
    private val screens: WorkforceScreens,
) : (String) -> Unit {
    override fun invoke(text: String) {
        renderPeople(list, rows, screens, text)
    }

}
