package id.fenrorel.app

import org.json.JSONException
import org.json.JSONObject

/** Util JSON KSP. */

/** Ambil objek `item` dari respons; gagal kalau `ok` bukan true. */
fun kspbItem(j: JSONObject): JSONObject {
    // Unlike parse and body, ok must be exactly true, so a missing ok also throws.
    if (j.opt("ok") != true) throw IllegalArgumentException("Respons koperasi tidak sah.")
    // If item is not an object, the whole response is returned.
    return j.optJSONObject("item") ?: j
}

/** String non-kosong atau null (field tidak ada, JSON null, atau blank). */
@Throws(JSONException::class)
internal fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) get(key).toString().takeIf { it.isNotBlank() } else null

/** Integer utuh lewat KspContract dengan batas bawah [min]. */
internal fun JSONObject.int(key: String, min: Long = Long.MIN_VALUE): Long =
    KspContract.integer(this, key, min)

/** Integer opsional: null bila field tidak ada atau bernilai JSON null. */
internal fun JSONObject.intOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) int(key) else null

/**
 * A missing field reads as false.
 */
internal fun JSONObject.bool(key: String): Boolean = optBoolean(key, false)

@JvmName("kspbItemOf") fun JSONObject.kspbItem(): JSONObject = kspbItem(this)
@JvmName("strPlain") internal fun str(j: JSONObject, key: String): String? = j.str(key)
@JvmName("intPlain") internal fun int(j: JSONObject, key: String, min: Long = Long.MIN_VALUE): Long = j.int(key, min)
internal fun int_(j: JSONObject, key: String, min: Long = Long.MIN_VALUE): Long = j.int(key, min)
@JvmName("intOrNullPlain") internal fun intOrNull(j: JSONObject, key: String): Long? = j.intOrNull(key)
@JvmName("boolPlain") internal fun bool(j: JSONObject, key: String): Boolean = j.bool(key)
