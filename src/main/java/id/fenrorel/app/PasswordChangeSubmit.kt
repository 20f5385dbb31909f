/*
 * Starts a password change. It dims the button, hides the old error and passes the three field
 * texts to the activity, with a PasswordChangeResult that undoes this state.
 */
package id.fenrorel.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PasswordChangeSubmit(
    private val sending: Ref.BooleanRef,
    private val submit: Ref.ObjectRef<TextView?>,
    private val err: TextView,
    private val ui: NativeUi,
    private val current: EditText,
    private val newPassword: EditText,
    private val confirm: EditText,
    private val fields: List<EditText>,
) : () -> Unit {
    override fun invoke() {
        // The flag stays true until PasswordChangeResult resets it, so taps in the meantime do
        // nothing.
        if (sending.element) return

        sending.element = true
        submit.element!!.alpha = .6f
        submit.element!!.text = "Menyimpan…"
        err.visibility = View.GONE

        ui.activity.submitPasswordChange(current.text, newPassword.text, confirm.text, PasswordChangeResult(sending, submit, fields, err, current))
    }
}
