/*
 * Given to screens.authorize as the follow-up step. It sends the PIN body to /pin/set and routes
 * failure and success to their handlers.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class PinSubmitRequest(
    private val screens: KspScreens,
    private val body: JSONObject,
    private val st: KspPinStatus,
) : () -> Unit {
    override fun invoke() {
        screens.request("/pin/set", body, PinSubmitError(screens), PinSubmitSuccess(screens, st))
    }
}
