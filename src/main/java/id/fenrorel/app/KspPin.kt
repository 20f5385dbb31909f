/*
 * Checks and packages six-digit PIN changes, and makes server replies safe to show. validate runs
 * its checks in a fixed order and throws IllegalArgumentException carrying the user-facing message
 * of the first check that fails. body turns accepted CharArrays into the JSON request together
 * with an idempotency key. containsSecret scans any JSON tree for PIN-bearing keys, while
 * serverError and code reduce an ApiReply to bounded, printable text.
 */
package id.fenrorel.app

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object KspPin {
    const val LENGTH = 6
    const val MSG_FORMAT = "PIN harus 6 angka."
    const val MSG_OLD = "Isi PIN lama 6 angka."
    const val MSG_WEAK = "PIN terlalu mudah ditebak. Hindari angka sama atau berurutan."
    const val MSG_REPEAT = "Ulangi PIN baru tidak sama. Ketik ulang."
    const val MSG_SAME_AS_OLD = "PIN baru harus berbeda dari PIN lama."
    const val MSG_NETWORK = "Koneksi terputus atau jawaban server belum lengkap. PIN tidak disimpan di HP; ketik ulang PIN lalu kirim lagi."
    const val MSG_RESET = "PIN direset pengurus. Buat PIN baru."

    // Repeated-digit and sequential PINs that are too easy to guess.
    val WEAK: Set<String> = (0..9).map { it.toString().repeat(LENGTH) }.toSet() +
            setOf("012345", "123456", "234567", "345678", "456789", "987654", "876543", "765432", "654321", "543210")

    /**
     * containsSecret lowercases each key with Locale.ROOT before the lookup, so "PIN" or "New_Pin"
     * also match.
     */
    val SECRET_KEYS = setOf("pin", "old_pin", "member_pin", "new_pin", "pin_confirm")

    fun format(pin: CharArray): Boolean = pin.size == LENGTH && pin.all { it in '0'..'9' }

    fun weak(pin: CharArray): Boolean = String(pin) in WEAK

    fun validate(needsOld: Boolean, old: CharArray?, new: CharArray, repeat: CharArray) {
        // A null old PIN gives null != true, so it fails just like a malformed one whenever
        // needsOld is set.
        if (needsOld && old?.let(::format) != true) throw IllegalArgumentException(MSG_OLD)
        if (!format(new)) throw IllegalArgumentException(MSG_FORMAT)
        if (weak(new)) throw IllegalArgumentException(MSG_WEAK)
        if (!new.contentEquals(repeat)) throw IllegalArgumentException(MSG_REPEAT)
        // This check runs after the repeat check. With old 135790, new 135790 and repeat 135790,
        // the format, weak and repeat checks all pass, and this one throws.
        if (needsOld && new.contentEquals(old)) throw IllegalArgumentException(MSG_SAME_AS_OLD)
    }

    /**
     * The default key is a random UUID string: 36 characters of hex digits and hyphens, which
     * passes the key check below.
     */
    fun body(new: CharArray, old: CharArray?, key: String = UUID.randomUUID().toString()): JSONObject {
        require(format(new) && (old == null || format(old)))
        require(key.matches(Regex("[A-Za-z0-9_-]{16,80}")))
        val result = JSONObject().put("pin", String(new))
        old?.let { result.put("old_pin", String(it)) }
        return result.put("idempotency_key", key)
    }

    /**
     * Descends through nested objects and arrays; any scalar, and null, counts as false.
     */
    fun containsSecret(value: Any?): Boolean = when (value) {
        is JSONObject -> value.keys().asSequence().any { it.lowercase(Locale.ROOT) in SECRET_KEYS || containsSecret(value.opt(it)) }
        is JSONArray -> (0 until value.length()).any { containsSecret(value.opt(it)) }
        else -> false
    }

    fun serverError(r: ApiReply): String {
        // Status 0 stands for no reply at all, so the network message is used instead of reading
        // the body.
        if (r.status == 0) return MSG_NETWORK
        // A non-string or missing error gives an empty string. Control characters become spaces,
        // the result is trimmed and cut to 240 chars, and a blank result falls back to
        // KspContract.safeError.
        return (r.json.opt("error") as? String).orEmpty().map { ch ->
            if (Character.isISOControl(ch)) ' ' else ch
        }.joinToString("").trim().take(240).ifEmpty { KspContract.safeError(r) }
    }

    /**
     * Returns the code only if it is 1 to 40 uppercase letters, digits or underscores; otherwise
     * it returns an empty string.
     */
    fun code(r: ApiReply): String = r.errorCode.takeIf { it.matches(Regex("[A-Z0-9_]{1,40}")) }.orEmpty()
}
