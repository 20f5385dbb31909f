package id.fenrorel.app

import org.json.JSONObject

/**
 * PasswordGate — one notification point for a temporary password. Responses
 * are funnelled through [inspect]; every response carrying
 * PASSWORD_CHANGE_REQUIRED fires [listener].
 *
 * Service-agnostic by construction: the code, not the path, is the signal.
 */
class PasswordGate {
    /** Null keeps the gate a no-op seam. */
    @Volatile var listener: (() -> Unit)? = null

    /** Inspect one decoded response; true when the temporary-password gate fired. */
    fun inspect(status: Int, json: JSONObject?): Boolean {
        // Non-matching responses return before the listener is read.
        if (!PasswordChange.required(status, json)) return false
        // Still returns true when no listener is set.
        listener?.invoke()
        return true
    }
}
