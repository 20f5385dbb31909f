/*
 * Action bound to one task that opens its collection form through screens.collection.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class KspScreensCollectorRenderTask(private val screens: KspScreens, private val task: JSONObject) : () -> Unit {
    override fun invoke() {
        screens.collection(task)
    }
}
