/*
 * Keeps one request key per distinct manual KTP request and creates a new one when the normalized
 * data or the submit flag changes; clear forces a fresh key on the next call.
 */
package id.fenrorel.app

import java.util.UUID

class KtpManualAttempt(
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) {
    private var data: Map<String, String>? = null
    private var submit: Boolean? = null
    private var key: String? = null

    // Reuses the same key while the normalized input and submit flag stay unchanged.
    fun key(input: Map<String, String>, submit: Boolean): String {
        val normalized = KtpManual.values(input)
        // Because the comparison uses normalized maps, edits that only add surrounding whitespace
        // keep the same key.
        if (data != normalized || this.submit != submit || key == null) {
            data = normalized.toMap()
            this.submit = submit
            key = newKey()
        }
        return key!!
    }

    fun clear() {
        data = null
        submit = null
        key = null
    }
}
