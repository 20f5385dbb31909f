/*
 * Reads the "ktp" object of a profile JSON into flags, where each flag is true only for a literal
 * boolean true. An upload is allowed only while KTP is required, not done and free, with AI or
 * manual review on.
 */
package id.fenrorel.app

import org.json.JSONObject

data class KtpPolicy(
    val required: Boolean,
    val done: Boolean,
    val ai: Boolean,
    val free: Boolean,
    val manual: Boolean) {
    companion object {
        fun parse(me: JSONObject): KtpPolicy {
            val ktp = me.optJSONObject("ktp") ?: JSONObject()
            val ai = ktp.opt("ai")
            val manual = ktp.opt("manual_allowed")
            return KtpPolicy(
                ktp.opt("required") == true,
                ktp.opt("done") == true,
                ai == true,
                ktp.opt("billing") == "free" && ai is Boolean && manual is Boolean,
                manual == true)
        }
    }

    val uploadAllowed get() = required && !done && free &&
        (manual || ai)

    fun sameProcessing(other: KtpPolicy) = uploadAllowed &&
        other.uploadAllowed && ai == other.ai && manual == other.manual

    val explanation get() = if (ai)
        "KTP diperiksa otomatis dengan AI, gratis. Foto dikirim ke Kalindra untuk verifikasi identitas."
    else "KTP disimpan untuk diperiksa HR, gratis. Pemeriksaan AI tidak aktif."
}
