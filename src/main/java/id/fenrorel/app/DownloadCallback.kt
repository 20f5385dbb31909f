/*
 * Streams an attachment download into dest and reports the outcome to done as an ApiReply. For a
 * non-2xx status, at most 64 KiB of the error body is decoded and shown to passwordGate, and the
 * message is prefixed with the status. For a 2xx status, the body is written to a sibling ".part"
 * file while a byte cap is enforced, then renamed to dest. That happens only when the body is not
 * empty and stayed within maxBytes. A success reply carries ok, mime and bytes. Any IOException
 * removes the partial file.
 */
package id.fenrorel.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class DownloadCallback(
    private val done: (ApiReply) -> Unit,
    private val dest: File,
    private val client: ApiClient,
    private val maxBytes: Long,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        done(ApiReply(0, JSONObject(), SafeErrors.failure(e)))
    }

    override fun onResponse(call: Call, response: Response) {
        val reply = try {
            response.use { r ->
                val body = r.body
                if (body == null) {
                    ApiReply(r.code, JSONObject(), "Respons lampiran tidak dapat dibaca.")
                } else if (r.code !in 200..299) {
                    // Read at most 64 KB of an error body.
                    val errBytes = body.source().let {
                        // A true result means more than 65,536 bytes are buffered. Such an error
                        // body is replaced by an empty string rather than decoded.
                        if (it.request(65537)) "" else it.readUtf8()
                    }
                    ApiClient.decode(r.code, errBytes).let { decoded ->
                        client.passwordGate.inspect(r.code, decoded.json)
                        // A 404 always gets this fixed text, whatever the server sent.
                        val userMsg = if (r.code == 404) {
                            "Lampiran tidak ditemukan atau Anda tidak berhak membukanya."
                        } else {
                            SafeErrors.message(r.code, decoded.json)
                        }
                        ApiReply(r.code, decoded.json, "HTTP ${r.code}: $userMsg")
                    }
                } else {
                    // OkHttp returns -1 for an unknown length, so only a declared size is rejected
                    // here. An undeclared size is limited by the read loop below.
                    val declared = body.contentLength()
                    if (declared > maxBytes) {
                        ApiReply(
                            r.code,
                            JSONObject(),
                            "Lampiran melebihi batas unduh aplikasi.",
                        )
                    } else {
                        // Parameters are dropped, so "application/pdf; charset=x" becomes
                        // "application/pdf". With no Content-Type header the value is an empty
                        // string.
                        val mime = body.contentType()
                            ?.let { "${it.type}/${it.subtype}" }
                            .orEmpty()
                        // The part file sits in dest's own directory, so renameTo stays within one
                        // directory.
                        val part = File(dest.parentFile, dest.name + ".part")
                        dest.parentFile?.mkdirs()
                        // Stream to a partial file while enforcing the byte cap on
                        // the actual wire, then publish it on full success.
                        var total = 0L
                        var stopped = false
                        body.byteStream().use { input ->
                            FileOutputStream(part).use { out ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // total includes the chunk being checked. With maxBytes
                                    // 100,000 and full 64 KiB reads, the first chunk (65,536) is
                                    // written. The second brings total to 131,072, so it is not
                                    // written and stopped is set. The part file never holds more
                                    // than maxBytes.
                                    total += read
                                    if (total > maxBytes) {
                                        stopped = true
                                        break
                                    }
                                    out.write(buffer, 0, read)
                                }
                            }
                        }
                        // total stays 0 when the body has no bytes. An empty file is deleted
                        // rather than published.
                        if (stopped || total <= 0) {
                            part.delete()
                            ApiReply(
                                r.code,
                                JSONObject(),
                                if (stopped) {
                                    "Lampiran melebihi batas unduh aplikasi."
                                } else {
                                    "Lampiran kosong."
                                },
                            )
                        } else if (!part.renameTo(dest)) {
                            // A failed rename leaves no part file behind.
                            part.delete()
                            ApiReply(
                                r.code,
                                JSONObject(),
                                "Lampiran tidak dapat disimpan sementara.",
                            )
                        } else {
                            // total is the byte count actually written, not the declared length.
                            ApiReply(
                                r.code,
                                JSONObject().put("ok", true)
                                    .put("mime", mime).put("bytes", total),
                            )
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // The same part path is rebuilt here, so a half-written file from an interrupted
            // stream is removed.
            File(dest.parentFile, dest.name + ".part").delete()
            ApiReply(0, JSONObject(), SafeErrors.failure(e))
        }
        // done is outside the try, so an exception thrown by done is not turned into an error
        // reply.
        done(reply)
    }
}
