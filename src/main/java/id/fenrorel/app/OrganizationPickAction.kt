/*
 * Picking an organization row closes the search dialog first, then hands that organization's JSON
 * object to the activity's login selection.
 */
package id.fenrorel.app

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class OrganizationPickAction(private val dialog: AlertDialog, private val ui: NativeUi, private val org: JSONObject) : () -> Unit {
                                    override fun invoke() {
                                        dialog.dismiss()
                                        ui.activity.selectLoginOrg(org)
                                    }
                                }
