/*
 * Forwards every dialog button click to dialogConfirm together with the captured id, key, label,
 * jenis and text input.
 */
package id.fenrorel.app

import android.content.DialogInterface
import android.widget.EditText

internal class FsmScreensDialogConfirm(
    private val screens: FsmScreens, private val id: Long, private val key: String,
    private val label: String, private val jenis: String, private val input: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = screens.dialogConfirm(id, key, label, jenis, input, dialog, which)
}
