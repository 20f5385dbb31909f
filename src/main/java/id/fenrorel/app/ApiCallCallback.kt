/*
 * Turns the OkHttp response of a JSON API call into an ApiReply and hands it to done. A network
 * failure reports code 0 with a SafeErrors message. Otherwise the body is capped at 4 MiB and
 * decoded by ApiClient.decode. A 429 may get retry_after_seconds from its header, and the decoded
 * JSON goes to client.passwordGate. When sentBody is not null, a success without ok:true is turned
 * into an error reply.
 */
package id.fenrorel.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class ApiCallCallback(
    private val done: (ApiReply) -> Unit,
    private val client: ApiClient,
    private val sentBody: JSONObject?,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Code 0 marks that no HTTP status was received.
        done(ApiReply(0, JSONObject(), SafeErrors.failure(e)))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            response.use { r ->
                // Buffer at most maxPayloadBytes + 1. Any larger response is
                // refused instead of being decoded.
                val maxPayloadBytes = 4_194_304L
                val stream = r.body?.source()
                // request(n) returns true only once at least n bytes are buffered. A
                // 5,000,000-byte body therefore gives null, and so does a missing body.
                val bytes = if (stream == null || stream.request(maxPayloadBytes + 1)) {
                    null
                } else {
                    stream.readUtf8()
                }
                val reply = if (bytes == null) {
                    ApiReply(r.code, JSONObject(), "Respons layanan tidak dapat dibaca.")
                } else {
                    ApiClient.decode(r.code, bytes).let { decoded ->
                        if (r.code == 429 &&
                            !decoded.json.has("retry_after_seconds")
                        ) {
                            // Only whole seconds above zero are copied. A date or "0" is ignored,
                            // and a value already present in the JSON is kept.
                            r.header("Retry-After")
                                ?.toLongOrNull()
                                ?.takeIf { it > 0 }
                                ?.let { decoded.json.put("retry_after_seconds", it) }
                        }
                        client.passwordGate.inspect(r.code, decoded.json)
                        // When a body was sent, a success requires an explicit ok:true
                        // acknowledgement. A 2xx with no ok is not treated as applied.
                        if (sentBody != null && decoded.success && decoded.json.opt("ok") != true) {
                            ApiReply(
                                r.code,
                                decoded.json,
                                "Konfirmasi layanan belum lengkap. Periksa status sebelum mencoba lagi.",
                            )
                        } else {
                            decoded
                        }
                    }
                }
                done(reply)
            }
        } catch (e: IOException) {
            // Reading can fail partway through the body. By this point use has already closed the
            // response.
            done(ApiReply(0, JSONObject(), "Respons terputus. Silakan coba lagi."))
        }
    }
}
