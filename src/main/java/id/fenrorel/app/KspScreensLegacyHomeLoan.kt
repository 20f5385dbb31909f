/*
 * A no-argument callback that opens the loan whose id is read from the loan JSON at call time.
 */
package id.fenrorel.app

import org.json.JSONObject

private class KspScreensLegacyHomeLoan(
    private val screens: KspScreens,
    private val loan: JSONObject,
) : () -> Unit {
    override fun invoke() = screens.loan(loan.getLong("id"))
}
