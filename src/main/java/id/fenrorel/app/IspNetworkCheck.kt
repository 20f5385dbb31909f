package id.fenrorel.app

import org.json.JSONObject

/** Hasil tes jaringan. */
data class IspNetworkCheck(
    val available: Boolean, val passed: Boolean?, val text: String,
    val notes: List<String>, val checkedAt: String?,
    val raw: JSONObject,
)
