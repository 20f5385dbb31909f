/*
 * Interprets the response of an overtime attachment upload and passes a single ApiReply to done.
 * The body is capped at 4 MiB and must be exactly one JSON object before ApiClient.decode sees it.
 * A success also needs ok:true and a "berkas" record with a positive id, a non-blank nama and
 * mime, and a positive ukuran. Retry-After, given either as seconds or as an RFC 1123 date, is
 * stored as retry_after_seconds. Statuses 409, 413 and 422 get fixed messages, and other statuses
 * use SafeErrors or the decoded error.
 */
package id.fenrorel.app

import java.io.IOException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

internal class UploadOvertimeCallback(
    private val done: (ApiReply) -> Unit,
    private val client: ApiClient,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        done(ApiReply(0, JSONObject(), SafeErrors.failure(e)))
    }

    override fun onResponse(call: Call, response: Response) {
        val reply = try {
            response.use { r ->
                // Cap the response body and parse it as JSON text.
                val maxPayloadBytes = 4_194_304L
                val text = r.body?.source()?.let {
                    if (it.request(maxPayloadBytes + 1)) null else it.readUtf8()
                }
                val decoded = if (text == null) {
                    ApiReply(r.code, JSONObject(), "Respons lampiran tidak dapat dibaca.")
                } else {
                    // A body that is not a single JSON object never reaches decode and gets the
                    // invalid-response message.
                    parseObject(text)?.let { value ->
                        ApiClient.decode(r.code, text).let { apiReply ->
                            val file = apiReply.payload.optJSONObject("berkas")
                            // The check runs only when decode reports success. ok is read from the
                            // raw top-level object, while berkas comes from payload.
                            if (apiReply.success &&
                                (value.opt("ok") != true || file == null || !hasValidFile(file))
                            ) {
                                ApiReply(
                                    r.code,
                                    value,
                                    "Konfirmasi lampiran belum lengkap. Coba lagi dengan lampiran dan kunci yang sama.",
                                )
                            } else {
                                apiReply
                            }
                        }
                    } ?: ApiReply(
                        r.code,
                        JSONObject(),
                        "Respons lampiran tidak valid.",
                    )
                }
                // Unlike ApiCallCallback, 0 seconds is accepted, any status is considered, and an
                // existing retry_after_seconds is overwritten.
                val retry = r.header("Retry-After")?.trim()?.let { raw ->
                    raw.toLongOrNull()?.takeIf { it >= 0 } ?: raw.retryAfterDate()
                }
                if (retry != null) decoded.json.put("retry_after_seconds", retry)
                val message = when (r.code) {
                    409 -> "Lampiran atau draft berbenturan. Periksa status; jangan mengganti kunci untuk mengirim ulang."
                    413 -> "Ukuran lampiran melebihi batas layanan. Pilih berkas yang lebih kecil."
                    422 -> "Lampiran atau draft tidak valid. Periksa format, ukuran, dan masa berlaku draft."
                    else -> if (r.code in 200..299) {
                        // For a 2xx this may be null, in which case the final reply carries no
                        // error text.
                        decoded.error
                    } else {
                        SafeErrors.message(r.code, decoded.json)
                    }
                }
                client.passwordGate.inspect(r.code, decoded.json)
                // For example, a 413 yields "HTTP 413: Ukuran lampiran melebihi batas layanan...".
                ApiReply(
                    r.code,
                    decoded.json,
                    message?.let { "HTTP ${r.code}: $it" },
                )
            }
        } catch (e: IOException) {
            ApiReply(0, JSONObject(), SafeErrors.failure(e))
        }
        done(reply)
    }

    private fun parseObject(raw: String): JSONObject? = try {
        val tokener = JSONTokener(raw)
        val value = tokener.nextValue()
        if (value is JSONObject && tokener.nextClean() == '\u0000') value else null
    } catch (e: Throwable) {
        null
    }

    private fun hasValidFile(file: JSONObject): Boolean {
        // id must be a JSON number whose text parses as a Long above zero. For example, 12 passes,
        // while 12.0 and the string "12" fail.
        val id = (file.opt("id") as? Number)?.toString()?.toLongOrNull()?.takeIf { it > 0 }
        val nama = file.opt("nama") as? String
        val mime = file.opt("mime") as? String
        return id != null &&
            !nama.isNullOrBlank() &&
            !mime.isNullOrBlank() &&
            file.optLong("ukuran", 0L) > 0
    }

    private fun String.retryAfterDate(): Long? = try {
        // The result is the number of seconds from now until the parsed date, floored at 0. A date
        // 90 seconds ahead gives 90, and unparseable text gives null.
        ZonedDateTime.parse(
            this,
            DateTimeFormatter.RFC_1123_DATE_TIME,
        ).toEpochSecond().let {
            (it - Instant.now().epochSecond).coerceAtLeast(0)
        }
    } catch (e: Throwable) {
        null
    }
}
