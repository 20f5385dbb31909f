/*
 * Sends authenticated JSON requests and PDF downloads to a single cooperative API origin through a
 * stripped-down HTTP client and reports each result to a callback. Every call first goes through
 * request(), which checks the path and origin, adds the bearer and version headers and, when there
 * is a body, a one-shot POST. call() and pdfPath() enqueue that request. Their callbacks turn
 * transport errors and oversized or malformed bodies into an ApiReply instead of letting an
 * exception escape.
 */
package id.fenrorel.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject
import org.json.JSONTokener

class KspApi(api: ApiClient, private val bearer: String, val scope: KspScope) {
    private val passwordGate = api.passwordGate
    /**
     * The client is derived from the shared one but drops its interceptors, cookies, cache,
     * authenticators, redirects and connection retries, and it caps each whole call at 40 seconds.
     */
    private val http: OkHttpClient = api.http.newBuilder()
        .apply { interceptors().clear(); networkInterceptors().clear() }
        .cookieJar(CookieJar.NO_COOKIES)
        .cache(null)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(40, TimeUnit.SECONDS)
        .addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Without Retry-After, OkHttp's follow-up logic does not replay a 503 on its own.
            if (response.code == 503) {
                response.newBuilder().removeHeader("Retry-After").build()
            } else response
        }
        .build()

    /**
     * Both checks throw IllegalArgumentException before any Call exists. For example,
     * "/receipts/pdf?id=7" becomes origin + "/api/v1/ksp/receipts/pdf?id=7".
     */
    private fun request(path: String, body: JSONObject? = null): Request {
        require(KspContract.path(path, body != null)) { "Jalur koperasi tidak diizinkan." }
        val target = scope.origin + "/api/v1/ksp" + path
        require(ApiClient.sameOrigin(scope.origin, target))
        return Request.Builder()
            .url(target)
            .header("Authorization", "Bearer $bearer")
            .header("Accept", "application/json")
            .header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
            .apply {
                if (body != null) {
                    val raw = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                    // Badan hanya boleh dikirim sekali agar permintaan tidak diulang diam-diam.
                    post(object : RequestBody() {
                        override fun contentType() = raw.contentType()
                        override fun contentLength() = raw.contentLength()
                        override fun writeTo(sink: BufferedSink) = raw.writeTo(sink)
                        override fun isOneShot() = true
                    })
                    // The key comes from the JSON body's own "idempotency_key" field. If it is
                    // absent or empty, no header is sent. A non-empty key must be 16 to 80
                    // letters, digits, underscores or hyphens, so a 15-character key throws.
                    body.optString("idempotency_key").takeIf(String::isNotEmpty)?.let {
                        require(it.matches(Regex("[A-Za-z0-9_-]{16,80}")))
                        header("Idempotency-Key", it)
                    }
                }
            }
            .build()
    }

    /**
     * The enqueued Call is returned so callers can cancel it, and done runs on OkHttp's dispatcher
     * thread.
     */
    fun call(path: String, body: JSONObject? = null, done: (ApiReply) -> Unit): Call =
        http.newCall(request(path, body)).also {
            it.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Code 0 sets transport failure apart from any real HTTP status.
                    done(ApiReply(0, JSONObject(), "Status belum pasti; kunci tetap sama."))
                }

                override fun onResponse(call: Call, response: Response) {
                    val reply = runCatching {
                        response.use { r ->
                            val source = r.body?.source()
                            // Respons di atas 4 MiB ditolak.
                            require(source != null && !source.request(4_194_305L))
                            // source.request(4_194_305) must have returned false, so a body of
                            // exactly 4,194,304 bytes still passes before it is read whole as
                            // UTF-8.
                            val parser = JSONTokener(source.readUtf8())
                            val parsed = parser.nextValue()
                            // The top-level value must be an object followed only by whitespace,
                            // so an array or "{} x" fails.
                            require(parsed is JSONObject && parser.nextClean() == 0.toChar())
                            // inspect sees every parsed reply, error statuses included, and if it
                            // throws, the fallback below is used.
                            passwordGate.inspect(r.code, parsed)
                            // Only a 2xx status with "ok" equal to Boolean true gives null text,
                            // so "ok":"true" as a string counts as a rejection.
                            val text = if (r.code in 200..299 && parsed.opt("ok") == true) null
                                else "Layanan menolak permintaan."
                            ApiReply(r.code, parsed, text)
                        }
                    }.getOrElse {
                        ApiReply(0, JSONObject(), "Respons belum lengkap; kunci tetap sama.")
                    }
                    done(reply)
                }
            })
        }

    /**
     * A non-positive id throws before any request is made.
     */
    fun pdf(id: Long, done: (ApiReply, ByteArray?) -> Unit): Call {
        require(id > 0)
        return pdfPath("/receipts/pdf?id=$id", done)
    }

    /**
     * There is no body, so this is a GET with the path checked as bodyless, and Accept is replaced
     * with application/pdf.
     */
    fun pdfPath(path: String, done: (ApiReply, ByteArray?) -> Unit): Call =
        http.newCall(request(path).newBuilder().header("Accept", "application/pdf").build()).also {
            it.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    done(ApiReply(0, JSONObject(), "PDF belum dapat diunduh."), null)
                }

                override fun onResponse(call: Call, response: Response) {
                    val bytes = runCatching {
                        response.use { r ->
                            require(r.code in 200..299) { "HTTP ${r.code}" }
                            // Only type/subtype is compared, so a charset parameter does not
                            // matter.
                            require(r.body?.contentType()?.let { "${it.type}/${it.subtype}" } == "application/pdf")
                            val body = r.body!!.source()
                            // PDF di atas 8 MiB ditolak.
                            require(!body.request(8_388_609L))
                            // At most 8,388,608 bytes are read here before validPdf checks them.
                            body.readByteArray().also { require(validPdf(it)) }
                        }
                    }
                    // Success reports a fixed 200 whatever the actual 2xx code was. Failure keeps
                    // the real status, for example a 200 with the wrong content type, and passes
                    // null bytes.
                    val reply = if (bytes.isSuccess) ApiReply(200, JSONObject().put("ok", true))
                        else ApiReply(response.code, JSONObject(), "PDF ditolak atau tidak lengkap.")
                    done(reply, bytes.getOrNull())
                }
            })
        }

    companion object {
        /**
         * A 2,000-byte file passes when it starts with "%PDF-" and bytes 976 to 1999 contain
         * "%%EOF". ISO-8859-1 decoding maps each byte to one character.
         */
        fun validPdf(bytes: ByteArray): Boolean {
            if (bytes.size !in 10..8_388_608) return false
            if (!bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray())) return false
            return String(bytes.takeLast(1024).toByteArray(), Charsets.ISO_8859_1).contains("%%EOF")
        }
    }
}
