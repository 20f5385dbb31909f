/*
 * Switches to the bound organization unless its "id" already equals the active one.
 */
package id.fenrorel.app

import org.json.JSONObject

class OrganizationSwitch(
    private val org: JSONObject,
    private val activeId: Long,
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        if (org.optLong("id") != activeId) ui.activity.switchOrg(org)
    }
}
