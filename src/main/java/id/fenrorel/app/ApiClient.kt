/*
 * JSON helpers: label returns the first non-blank scalar value among the keys, else fallback;
 * records reads objects from the first array found.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.label(keys: Array<String>, fallback: String = "—"): String =
    keys.firstNotNullOfOrNull { key ->
        opt(key)?.takeIf { it != JSONObject.NULL && it !is JSONObject && it !is JSONArray }
            ?.toString()?.takeIf { it.isNotBlank() && it != "null" }
    } ?: fallback

fun JSONObject.records(vararg keys: String): List<JSONObject> {
    val array = keys.firstNotNullOfOrNull { optJSONArray(it) } ?: return emptyList()
    // Non-object entries are skipped.
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

@JvmName("labelPlain") fun label(j: JSONObject, keys: Array<String>, fallback: String = "—"): String = j.label(keys, fallback)
@JvmName("labelOf") fun JSONObject.label(key: String, fallback: String = "—"): String = label(arrayOf(key), fallback)
@JvmName("recordsPlain") fun records(j: JSONObject, vararg keys: String): List<JSONObject> = j.records(*keys)
fun label(j: JSONObject, key: String, fallback: String = "—"): String = j.label(arrayOf(key), fallback)
