/*
 * Redraws the list only if the screen generation is unchanged.
 */
package id.fenrorel.app

internal class FsmScreensDutyRender(
    private val gen: Int, private val screens: FsmScreens
) : () -> Unit {
    override fun invoke() {
        if (gen == screens.gen) screens.renderList()
    }
}
