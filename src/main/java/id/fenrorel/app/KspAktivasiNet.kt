/*
 * Runs a two-step account activation over HTTP. periksa loads the activation page for a token,
 * checks that the form is present and keeps its CSRF token. simpan then posts the new password
 * with that token and reports the JSON reply. Both use a private client with its own cookie jar,
 * no cache and no redirects, so cookies set by the page load go with the post. simpan needs a
 * prior successful periksa, and batal cancels the latest call and drops the token and cookies.
 */
package id.fenrorel.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

class KspAktivasiNet(
    private val base: String,
    client: OkHttpClient
) {
    private val jar = SessionCookieJar()
    /**
     * Interceptors copied from the given client are cleared so none of them see these requests.
     * With redirects off, a 3xx reply arrives as a plain non-2xx code.
     */
    private val http: OkHttpClient = client.newBuilder()
        .apply {
            interceptors().clear()
            networkInterceptors().clear()
        }
        .cookieJar(jar)
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Only the most recently enqueued call is kept here, so batal cancels just that one.
     */
    private var call: Call? = null
    private var csrf: String? = null

    data class Halaman(val ok: Boolean, val username: String?, val pesan: String?)

    fun periksa(token: String, done: (Halaman) -> Unit) {
        /**
         * The token is put into the query string unescaped, so anything but exactly 64 lowercase
         * hex characters throws IllegalArgumentException to the caller.
         */
        require(Regex("^[a-f0-9]{64}$").matches(token))
        val req = Request.Builder()
            .url("$base${KspAktivasi.PATH}?t=$token")
            .header("Accept", "text/html")
            .header("User-Agent", MainActivity.USER_AGENT)
            .build()

        val c = http.newCall(req)
        c.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                done(Halaman(false, null, "Halaman aktivasi belum dapat dibuka. Periksa sambungan lalu coba lagi."))
            }

            override fun onResponse(call: Call, response: Response) {
                val h = runCatching {
                    response.use { r ->
                        if (r.code !in 200..299) {
                            return@use Halaman(false, null, "Halaman aktivasi menolak permintaan (HTTP ${r.code}).")
                        }
                        val src = r.body?.source()
                        // Body must exist and be at most 512 KiB
                        require(src != null && !src.request(524289L))
                        val html = src.readUtf8()
                        if (!KspAktivasi.formAda(html)) {
                            return@use Halaman(
                                false, null,
                                "Tautan aktivasi sudah tidak berlaku \u2014 sudah dipakai atau kedaluwarsa. " +
                                    "Minta pengurus koperasi mengirim undangan baru."
                            )
                        }
                        val csrfToken = KspAktivasi.csrf(html)
                            ?: return@use Halaman(false, null, "Halaman aktivasi tidak lengkap. Coba lagi.")
                        // The token is stored only after the form and token are both found, so
                        // simpan never posts with a token from a rejected page.
                        csrf = csrfToken
                        Halaman(true, KspAktivasi.username(html), null)
                    }
                }.getOrElse { Halaman(false, null, "Halaman aktivasi tidak dapat dibaca. Coba lagi.") }
                done(h)
            }
        })
        call = c
    }

    fun simpan(
        token: String,
        sandi: CharSequence,
        ulang: CharSequence,
        done: (ok: Boolean, username: String?, pesan: String) -> Unit
    ) {
        val c = csrf
        if (c == null) {
            done(false, null, "Sesi halaman belum siap. Coba lagi.")
            return
        }

        val form = FormBody.Builder()
            .add("t", token)
            .add("password", sandi.toString())
            .add("password2", ulang.toString())
            .add("_csrf", c)
            .build()

        val req = Request.Builder()
            .url("$base${KspAktivasi.PATH}")
            .post(form)
            .header("X-CSRF", c)
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("User-Agent", MainActivity.USER_AGENT)
            .build()

        val kirim = http.newCall(req)
        kirim.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                done(
                    false, null,
                    "Status belum pasti. Coba masuk dengan sandi baru; bila gagal, minta undangan baru."
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // Parse errors and oversized bodies (65537 bytes or more) map to body null, as do
                // non-object JSON replies. In each case the HTTP code is kept so KspAktivasi.pesan
                // can still word a message.
                val (code, body) = runCatching {
                    response.use { r ->
                        val src = r.body?.source()
                        // Body must exist and be at most 64 KiB
                        require(src != null && !src.request(65537L))
                        r.code to (JSONTokener(src.readUtf8()).nextValue() as? JSONObject)
                    }
                }.getOrElse { response.code to null }

                // Success needs a 2xx code and "ok": true. Only then are the token and cookies
                // dropped, so a failed attempt can be retried in the same session.
                val sukses = code in 200..299 && body?.optBoolean("ok") == true
                if (sukses) {
                    csrf = null
                    jar.clear()
                }
                done(
                    sukses,
                    body?.optString("username")?.takeIf { it.isNotBlank() && it.length <= 190 },
                    KspAktivasi.pesan(code, body)
                )
            }
        })
        call = kirim
    }

    fun batal() {
        call?.cancel()
        call = null
        csrf = null
        jar.clear()
    }
}
