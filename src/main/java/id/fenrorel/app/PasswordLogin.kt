/*
 * Logs in with the typed password, or marks the field with an error when it is blank. The field is
 * cleared before the login call.
 */
package id.fenrorel.app

import android.widget.EditText

class PasswordLogin(
    private val pass: EditText,
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        val p = pass.text.toString()

        if (p.isBlank()) pass.error = "Kata sandi wajib diisi" else {
            pass.text.clear()
            ui.activity.passwordLogin(p)
        }
    }
}
