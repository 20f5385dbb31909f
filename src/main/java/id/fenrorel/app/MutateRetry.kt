/*
 * Repeats a mutate with the same path, method and callback, but sends the body returned by the
 * conflict retry's confirmedBody.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class MutateRetry(
    private val screens: TaskScreens,
    private val path: String,
    private val retry: TaskConflictRetry,
    private val method: String,
    private val then: (JSONObject) -> Unit,
) : () -> Unit {
    override fun invoke() {
        screens.mutate(path, retry.confirmedBody(), method, then)
    }
}
