/*
 * Deferred action that passes the captured JSON object to the screens' dm call.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class RenderInboxAction(
    private val screens: IChatScreens,
    private val json: JSONObject,
) : () -> Unit {
    override fun invoke() = screens.dm(json)
}
