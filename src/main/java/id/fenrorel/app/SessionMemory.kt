/*
 * Holds the in-process token and a flag that marks it as loaded. SessionState locks on this
 * object.
 */
package id.fenrorel.app

class SessionMemory {
    var loaded = false
    @Volatile var token: String? = null
}
