package id.fenrorel.app

import org.json.JSONObject

/** Helper parsing respons KSP. */

/** String non-kosong setelah trim, atau null bila field tidak ada, JSON null, atau kosong. */
internal fun JSONObject.s(key: String): String? =
    if (has(key) && !isNull(key)) get(key).toString().trim().takeIf { it.isNotEmpty() } else null

/** Larik objek pada [key] (elemen non-objek diabaikan); kosong bila field tidak ada. */
internal fun JSONObject.items(key: String): List<JSONObject> {
    val arr = optJSONArray(key) ?: return emptyList()
    // Non-object elements are dropped, so the list can be shorter than the array.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/**
 * Badan sukses respons: `item` bila berupa objek (dan respons tidak memuat
 * `items`, `niat` atau `kolom`), selain itu respons itu sendiri.
 */
internal fun body(j: JSONObject): JSONObject {
    // Only an explicit false is rejected; a missing ok is accepted.
    if (j.opt("ok") == false) throw IllegalArgumentException("Respons koperasi tidak sah.")
    val item = j.optJSONObject("item")
    // List-style responses keep the whole body even when item exists.
    return if (item != null && !j.has("items") && !j.has("niat") && !j.has("kolom")) {
        item
    } else {
        j
    }
}

@JvmName("sPlain") internal fun s(j: JSONObject, key: String): String? = j.s(key)
@JvmName("itemsPlain") internal fun items(j: JSONObject, key: String): List<JSONObject> = j.items(key)
