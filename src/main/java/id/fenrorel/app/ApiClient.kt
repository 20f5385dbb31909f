/*
 * JSON helpers: label returns the first non-blank scalar value among the keys, else fallback;
 * records reads objects from the first array found.
 */
package id.fenrorel.app

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's HTTP client for one origin. Each request carries the token that [token] gives at that
 * moment (none when it gives null), the app version and, when a key is given, an Idempotency-Key.
 */
class ApiClient(val base: String, private val token: () -> String?, private val userAgent: String) {
    val passwordGate = PasswordGate()
    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder().header("User-Agent", userAgent)
                .header("Accept", "application/json").header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
            token()?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }
        .addInterceptor(BusyRetry.bounded)
        .addNetworkInterceptor(BusyRetry.preventImmediate)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    /** A null body is a GET, any other a JSON POST (or [method], e.g. DELETE); done runs on an OkHttp thread. */
    fun call(path: String, body: JSONObject? = null, key: String? = null, method: String? = null, done: (ApiReply) -> Unit): Call {
        val request = Request.Builder().url(base + path).apply {
            if (body != null) {
                val json = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                // Only the keyed attendance check may be replayed by BusyRetry; every other body goes once.
                method(method ?: "POST", if (key != null && path == "/api/v1/attendance/check") json else WireBodyRequestBody(json))
            }
            key?.let { header("Idempotency-Key", it) }
        }.build()
        return http.newCall(request).also { it.enqueue(ApiCallCallback(done, this, body)) }
    }

    fun cancelAll() = http.dispatcher.cancelAll()

    companion object {
        /** One JSON object, or an empty body; a non-2xx reply gets the safe message for its status and code. */
        fun decode(status: Int, text: String): ApiReply {
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
                ?: return ApiReply(status, JSONObject(), "Respons layanan tidak dapat dibaca.")
            return ApiReply(status, json, if (status in 200..299) null else SafeErrors.message(status, json))
        }

        /** Same scheme, host and port; malformed input is never the same origin. */
        fun sameOrigin(origin: String, url: String): Boolean {
            val a = origin.toHttpUrlOrNull() ?: return false
            val b = url.toHttpUrlOrNull() ?: return false
            return a.scheme == b.scheme && a.host == b.host && a.port == b.port
        }
    }
}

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
