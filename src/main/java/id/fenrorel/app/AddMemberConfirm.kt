/*
 * Handles the confirm step for adding a member: it closes the search dialog, then sends a group
 * mutation that adds the one chosen user id.
 */
package id.fenrorel.app

import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

internal class AddMemberConfirm(
    private val dialog: AlertDialog,
    private val s: IChatScreens,
    private val userId: Long,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        s.groupMutation(
            JSONObject()
                .put("action", "add")
                .put("user_ids", JSONArray().put(userId)),
        )
    }
}
