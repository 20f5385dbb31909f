package id.fenrorel.app

import okhttp3.Call
import org.json.JSONObject

/**
 * PasswordChange — the temporary-password gate.
 *
 * This file only recognises the backend response code, asks for the change,
 * and reacts to its outcome. It never decides a password is "right", and it
 * never stores a password anywhere.
 */
object PasswordChange {
    const val ROUTE = "Ganti kata sandi"
    const val PATH = "/api/v1/auth/password/change"

    // The exact backend code for a temporary password.
    const val CODE = "PASSWORD_CHANGE_REQUIRED"

    // UTF-8 byte bounds, never measured with String.length (that counts
    // UTF-16 units and under-reads non-Latin text).
    const val MIN_BYTES = 8
    const val MAX_BYTES = 200

    // Shared user-safe copy.
    const val WRONG_CURRENT = "Kata sandi sekarang salah."
    const val TOO_MANY = "Terlalu banyak percobaan. Coba lagi 15 menit lagi."
    const val REQUIRED_MESSAGE =
        "Ganti kata sandi sementara Anda dulu."
    // Shown when a success payload could not be confirmed.
    const val INCOMPLETE =
        "Konfirmasi layanan belum lengkap. Masuk ulang bila kata sandi baru sudah berlaku."

    // The server phrases a 422 may show verbatim; any other 422 text falls
    // back to a generic message.
    private val SERVER_PHRASES = setOf(
        "Kata sandi baru minimal 8 karakter.",
        "Kata sandi baru maksimal 200 karakter.",
        "Konfirmasi tidak sama.",
        "Kata sandi baru tidak boleh sama dengan username atau email.",
        "Kata sandi baru harus berbeda dari kata sandi sekarang.",
        "Isian kata sandi tidak sah.",
    )

    sealed class Outcome {
        data class Done(val me: JSONObject) : Outcome()
        object WrongCurrent : Outcome()
        data class Invalid(val message: String) : Outcome()
        object TooMany : Outcome()
        object Expired : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * True only for the backend's explicit temporary-password state. Matches on
     * the top-level code, never on a loose message, so an ordinary 403 never
     * triggers the password gate.
     */
    fun required(status: Int, json: JSONObject?): Boolean {
        // Only a 403 with a decoded body can mean a temporary password; any other status returns
        // false before the body is read.
        if (status != 403 || json == null) return false
        // A missing code falls back to the empty string, which never equals CODE.
        return json.label(arrayOf("error_code", "code"), "") == CODE
    }

    fun required(reply: ApiReply): Boolean = required(reply.status, reply.json)

    /**
     * Whether a /me payload says the runtime token can only change a password.
     * Strict `== true`, never truthiness.
     */
    fun mustChange(me: JSONObject?): Boolean {
        if (me == null) return false
        // Only a JSON boolean true counts; the string "true" or the number 1 does not.
        return me.opt("mustChange") == true
    }

    /**
     * Counts UTF-8 bytes, so "é" is two bytes and four of them already reach MIN_BYTES.
     */
    private fun bytes(s: CharSequence): Int = s.toString().toByteArray(Charsets.UTF_8).size

    /**
     * Local preflight mirroring the server rules so the form can explain itself
     * before a round trip. Returns a user-safe problem, or null when the form
     * may submit.
     */
    fun validate(
        current: CharSequence,
        new: CharSequence,
        confirm: CharSequence,
        username: String? = null,
        email: String? = null,
    ): String? {
        // Checks run in a fixed order and the first failure is returned; the current password is
        // checked only for emptiness.
        if (current.isEmpty()) return "Isi kata sandi sekarang."
        val n = bytes(new)
        if (n < MIN_BYTES) return "Kata sandi baru minimal $MIN_BYTES karakter."
        if (n > MAX_BYTES) return "Kata sandi baru maksimal $MAX_BYTES karakter."
        // Compared as strings because CharSequence has no content equality, and two editable
        // buffers with the same text need not be equal as objects.
        if (new.toString() != confirm.toString()) return "Konfirmasi tidak sama."
        // Username and email match case-insensitively; null or blank ones are skipped.
        val low = new.toString().lowercase()
        if (!username.isNullOrBlank() && low == username.lowercase()) {
            return "Kata sandi baru tidak boleh sama dengan username atau email."
        }
        if (!email.isNullOrBlank() && low == email.lowercase()) {
            return "Kata sandi baru tidak boleh sama dengan username atau email."
        }
        // This comparison is exact and case-sensitive.
        if (new.toString() == current.toString()) {
            return "Kata sandi baru harus berbeda dari kata sandi sekarang."
        }
        return null
    }

    /** The exact three fields the backend reads — nothing else, no identifiers. */
    fun body(current: CharSequence, new: CharSequence, confirm: CharSequence): JSONObject =
        JSONObject()
            .put("current", current.toString())
            .put("new", new.toString())
            .put("confirm", confirm.toString())

    /**
     * Map one responded call onto an Outcome. A 2xx counts as Done only when the
     * reply says ok, names a signed-in identity, matches [expectedUserId] when
     * one is given, and carries no pending password change. A 2xx without that
     * proof is reported as INCOMPLETE failed — never Done.
     */
    fun outcome(reply: ApiReply, expectedUserId: Long = 0L): Outcome = when (reply.status) {
        in 200..299 -> {
            val me = reply.json.optJSONObject("me")
            // Requires a boolean ok, a positive id, and the same id as expectedUserId when that is
            // above zero.
            val proven = reply.json.opt("ok") == true &&
                me != null && me.optLong("id") > 0 &&
                (expectedUserId <= 0 || me.optLong("id") == expectedUserId)
            // A success whose /me still says the temporary password is pending
            // contradicts itself, so it settles nothing.
            val settledElsewhere = proven && mustChange(me)
            when {
                // proven implies me is non-null here.
                proven && !settledElsewhere -> Outcome.Done(me!!)
                else -> Outcome.Failed(INCOMPLETE)
            }
        }
        401 -> Outcome.Expired
        // Without the temporary-password code, a 403 here means the current password was rejected.
        403 -> if (required(reply)) {
            // A correct temporary password that still cannot change anything is
            // a data-state problem, not a wrong-password one.
            Outcome.Failed(REQUIRED_MESSAGE)
        } else {
            Outcome.WrongCurrent
        }
        429 -> Outcome.TooMany
        422 -> {
            // A missing error yields the empty string, which is not in SERVER_PHRASES, so the
            // generic text is shown.
            val phrase = reply.json.optString("error")
            Outcome.Invalid(if (phrase in SERVER_PHRASES) phrase else "Periksa kembali kata sandi baru.")
        }
        // Status 0 carries no HTTP reply; reply.error is shown when present.
        0 -> Outcome.Failed(reply.error ?: "Tidak dapat terhubung. Periksa koneksi, lalu coba lagi.")
        else -> Outcome.Failed(SafeErrors.message(reply.status, reply.json))
    }

    /**
     * Null only for Done; the when is exhaustive over the sealed Outcome, so a new subtype needs a
     * branch here.
     */
    fun message(outcome: Outcome): String? = when (outcome) {
        is Outcome.Done -> null
        is Outcome.Failed -> outcome.message
        is Outcome.Invalid -> outcome.message
        Outcome.WrongCurrent -> WRONG_CURRENT
        Outcome.TooMany -> TOO_MANY
        Outcome.Expired -> "Sesi berakhir. Silakan masuk kembali."
    }

    /** The HTTP exchange; [done] receives the mapped outcome. */
    fun submit(
        api: ApiClient,
        current: CharSequence,
        new: CharSequence,
        confirm: CharSequence,
        expectedUserId: Long = 0L,
        done: (Outcome) -> Unit,
    ): Call = api.call(
        PATH,
        body(current, new, confirm),
    ) { done(outcome(it, expectedUserId)) }
}
