/*
 * Keeps the token in shared memory and also writes it to preferences only while remember-me is on.
 * Construction loads the stored token once per shared memory. Setters and clear lock that memory,
 * so the stored values and the in-memory token change together. Turning remember-me off erases the
 * stored token, identity and org.
 */
package id.fenrorel.app

class SessionState(private val prefs: SessionPreferences, private val memory: SessionMemory) {
    init {
        synchronized(memory) {
            // Only the first SessionState on a given memory loads the token. Later ones keep
            // whatever token memory already holds.
            if (!memory.loaded) {
                memory.token = if (rememberMe) prefs.string("token") else null
                memory.loaded = true
            }
        }
    }

    var rememberMe: Boolean
        get() = prefs.boolean("remember_me", prefs.contains("token"))
        set(value) = synchronized(memory) {
            prefs.update(
                if (value) mapOf("remember_me" to true, "token" to memory.token)
                else mapOf(
                    "remember_me" to false, "token" to null,
                    "identity" to null, "org" to null, "session_event" to "forget_me"
                )
            )
        }

    var token: String?
        get() = memory.token
        set(value) = synchronized(memory) {
            prefs.update(mapOf(
                "token" to if (rememberMe) value else null,
                "session_event" to if (value == null) "token_removed" else "login_saved"
            ))
            memory.token = value
        }

    val identity: String get() = if (rememberMe) prefs.string("identity").orEmpty() else ""
    val org: String? get() = if (rememberMe) prefs.string("org") else null
    val event: String get() = prefs.string("session_event") ?: "none"

    fun rememberIdentity(identity: String, org: String?) {
        if (rememberMe) prefs.update(mapOf("identity" to identity, "org" to org))
    }

    fun clear(reason: String = "logout") = synchronized(memory) {
        // These are read before the clear because clearing erases them. Identity and org survive
        // only if remember-me was on.
        val previousIdentity = identity; val previousOrg = org; val remember = rememberMe
        prefs.update(
            mapOf(
                "remember_me" to remember, "identity" to if (remember) previousIdentity else null,
                "org" to if (remember) previousOrg else null, "session_event" to reason
            ),
            clear = true
        )
        memory.token = null
    }
}
