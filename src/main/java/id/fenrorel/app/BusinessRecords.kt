package id.fenrorel.app

import org.json.JSONException
import org.json.JSONObject

internal object BusinessRecords {
    /**
     * Throws JSONException when the key is missing or any element is not an object.
     */
    fun rows(j: JSONObject, key: String): List<JSONObject> { val a = j.getJSONArray(key); return (0 until a.length()).map(a::getJSONObject) }
    /** Identifiers must be positive whole numbers; decimal and string values are rejected. */
    @Throws(JSONException::class)
    fun id(j: JSONObject, key: String = "id"): Long {
        val n = j.get(key)
        // The double comparison rejects 1.5, because toLong gives 1 and 1.0 differs; zero,
        // negatives and numeric strings also fail.
        require(n is Number && n.toLong() > 0L && n.toDouble() == n.toLong().toDouble())
        return n.toLong()
    }
    /** Required text field; whitespace-only values are rejected. */
    fun string(j: JSONObject, key: String): String = j.get(key).let { require(it is String && it.isNotBlank()); it }
    /** Missing, null or blank text yields null instead of the literal string "null"; non-string values are rejected. */
    fun optional(j: JSONObject, key: String): String? {
        if (!j.has(key) || j.isNull(key)) return null
        val value = j.get(key)
        require(value is String)
        return value.ifBlank { null }
    }
}
