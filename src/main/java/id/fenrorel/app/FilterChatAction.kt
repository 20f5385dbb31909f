/*
 * Deferred action that calls filterChat with the filter and query captured at construction.
 */
package id.fenrorel.app

internal class FilterChatAction(
    private val activity: MainActivity,
    private val filter: String,
    private val query: String
) : () -> Unit {
    override fun invoke() {
        activity.filterChat(filter,query)
    }
}
