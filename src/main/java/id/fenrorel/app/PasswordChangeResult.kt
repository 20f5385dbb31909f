/*
 * Completion callback for a password change. It clears the sending flag and restores the button,
 * then clears all fields on success (a null problem) or shows the problem text.
 */
package id.fenrorel.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PasswordChangeResult(
    private val sending: Ref.BooleanRef,
    private val submit: Ref.ObjectRef<TextView?>,
    private val fields: List<EditText>,
    private val err: TextView,
    private val current: EditText,
) : (String?) -> Unit {
    override fun invoke(problem: String?) {
        sending.element = false
        submit.element!!.alpha = 1f
        submit.element!!.text = "Simpan kata sandi baru"

        if (problem == null) {
            fields.forEach { it.text.clear() }
        } else {
            err.text = problem
            err.visibility = View.VISIBLE
            // Only in the wrong-current-password case is the current field emptied and focused for
            // retyping.
            if (problem == PasswordChange.WRONG_CURRENT) {
                current.text.clear()
                current.requestFocus()
            }
        }
    }
}
