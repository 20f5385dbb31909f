/*
 * Reduces a scanned QR payload to an identity string, or null when rejected; short plain text
 * passes through, while a JSON object is searched under several identity keys.
 */
package id.fenrorel.app

import org.json.JSONObject

object IdentityQr {
    fun parse(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 2048 || value.any { Character.isISOControl(it) }) return null
        if (value.contains("://")) return null
        if (value.startsWith('{')) {
            return runCatching {
                // A JSON parse failure becomes null, and the result must be 1 to 160 characters
                // without a scheme or control characters.
                label(JSONObject(value), arrayOf("identity", "email", "username", "employeeNo", "nis", "id_number"), "")
            }.getOrNull()?.takeIf { it.length in 1..160 && !it.contains("://") && it.all { ch -> !Character.isISOControl(ch) } }
        }
        return value.takeIf { it.length <= 160 && !it.startsWith('[') }
    }
}
