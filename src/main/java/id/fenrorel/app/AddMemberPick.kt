/*
 * Handles a tap on a search result row by asking the user to confirm before that person is added
 * to the group.
 */
package id.fenrorel.app

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class AddMemberPick(
    private val item: JSONObject,
    private val s: IChatScreens,
    private val dialog: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        // A row whose user_id cannot be read as an id does nothing.
        val userId = IChatContract.id(item.opt("user_id")) ?: return
        s.ui.confirm(
            "Tambah anggota?",
            "Tambahkan ${item.label("name")} ke grup ini?",
            "Tambahkan",
            AddMemberConfirm(dialog, s, userId),
        )
    }
}
