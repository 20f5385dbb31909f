/*
 * Key-value storage used by SessionState. update writes a batch and can first clear everything.
 */
package id.fenrorel.app

interface SessionPreferences {
    fun string(key: String): String?
    fun boolean(key: String, fallback: Boolean): Boolean
    fun contains(key: String): Boolean
    fun update(values: Map<String, Any?>, clear: Boolean = false)
}
