/*
 * Deferred action calling loadCollection with the title, path and keys captured at construction.
 */
package id.fenrorel.app

internal class LoadCollectionAction(
    private val activity: MainActivity,
    private val title: String,
    private val path: String,
    private val keys: List<String>
) : () -> Unit {
    override fun invoke() {
        activity.loadCollection(title,path,keys)
    }
}
