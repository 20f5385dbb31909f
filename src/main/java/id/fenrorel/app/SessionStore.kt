/*
 * Stores the session, attendance ids and notes, message ids, chat data and a form draft in one
 * encrypted preferences file. Session rules are delegated to SessionState through an adapter over
 * that file. Every write except clearAttendanceId checks its commit result and throws when the
 * commit fails.
 */
package id.fenrorel.app

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.security.MessageDigest
import java.util.UUID

class SessionStore(context: Context) {
    /**
     * One memory is shared by all SessionStore instances, so they all see the same token and the
     * same load flag.
     */
    companion object { private val memory = SessionMemory() }

    /**
     * Key names are encrypted deterministically with AES-256 SIV, so lookups by name still work.
     * Values use AES-256 GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context, "fenrorel_api_session", MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val state = SessionState(object : SessionPreferences {
        override fun string(key: String): String? = prefs.getString(key, null)
        override fun boolean(key: String, fallback: Boolean): Boolean = prefs.getBoolean(key, fallback)
        override fun contains(key: String): Boolean = prefs.contains(key)
        override fun update(values: Map<String, Any?>, clear: Boolean) {
            val e = prefs.edit()
            // An editor's clear runs before its puts in the same commit, so the values passed in
            // survive a clear.
            if (clear) e.clear()
            // A null value removes its key. Only Boolean and String values are stored, and any
            // other type throws.
            values.forEach { (key, value) -> when (value) {
                null -> e.remove(key)
                is Boolean -> e.putBoolean(key, value)
                is String -> e.putString(key, value)
                else -> error("Unsupported session value")
            } }
            check(e.commit()) { "Pengaturan akun belum tersimpan" }
        }
    }, memory)

    var rememberMe: Boolean
        get() = state.rememberMe
        set(value) { state.rememberMe = value }
    var token: String?
        get() = state.token
        set(value) { state.token = value }
    val identity: String get() = state.identity
    val org: String? get() = state.org
    val event: String get() = state.event

    fun rememberIdentity(identity: String, org: String?) = state.rememberIdentity(identity, org)
    /**
     * The clear wipes this whole file, so it also erases attendance ids and notes, message ids,
     * chat data and the draft.
     */
    fun clear(reason: String = "logout") = state.clear(reason)

    /**
     * Returns the same id for each org, user and kind. On first use it creates a random UUID and
     * commits it.
     */
    fun attendanceId(org: Long, user: Long, kind: String): String {
        val key = "attendance_${org}_${user}_$kind"
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString(key, it).commit()) { "Check failed." }
        }
    }

    /**
     * Removes both the id and the note for the same org, user and kind. The commit result is not
     * checked here.
     */
    fun clearAttendanceId(org: Long, user: Long, kind: String) {
        prefs.edit()
            .remove("attendance_${org}_${user}_$kind").remove("attendance_note_${org}_${user}_$kind").commit()
    }
    fun attendanceNote(org: Long, user: Long, kind: String) = prefs.getString("attendance_note_${org}_${user}_$kind", null)
    fun attendanceNote(org: Long, user: Long, kind: String, record: String) =
        check(prefs.edit().putString("attendance_note_${org}_${user}_$kind", record).commit()) { "Check failed." }

    /**
     * SHA-256 as lowercase hex gives a fixed-length key for any text. For example, scope "x"
     * yields "x_" followed by 64 hex characters.
     */
    private fun messageKey(scope: String, text: String): String {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return "${scope}_$hash"
    }

    /**
     * Works like attendanceId, but the key comes from the scope and a hash of the text.
     */
    fun messageId(scope: String, text: String): String {
        val key = messageKey(scope, text)
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString(key, it).commit()) { "Check failed." }
        }
    }

    fun clearMessageId(scope: String, text: String) =
        check(prefs.edit().remove(messageKey(scope, text)).commit()) { "Check failed." }

    fun chatData(company: Long, user: Long, key: String) = prefs.getString("ichat_${company}_${user}_$key", null)
    /**
     * A null value removes the entry.
     */
    fun chatData(company: Long, user: Long, key: String, value: String?) =
        check(prefs.edit().putString("ichat_${company}_${user}_$key", value).commit()) { "Check failed." }
    /** The form saved before the camera or picker opened (MainActivity.pickEvidence), read again in a new process. */
    var bioDraft: BioDraft?
        get() = BioDraft.parse(prefs.getString("bio_draft", null))
        set(value) = check(prefs.edit().putString("bio_draft", value?.toJson()).commit()) { "Check failed." }
    /**
     * Takes the key names from a snapshot of all entries and removes chat entries for every
     * company and user in one commit.
     */
    fun clearChatData() {
        val e = prefs.edit(); prefs.all.keys.filter { it.startsWith("ichat_") }.forEach { e.remove(it) }; check(e.commit()) { "Check failed." }
    }
}
