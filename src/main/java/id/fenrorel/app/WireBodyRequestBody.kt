package id.fenrorel.app

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Delegates to the JSON request body and reports it as one-shot, so OkHttp
 * does not transmit it more than once.
 */
internal class WireBodyRequestBody(private val jsonBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = jsonBody.contentType()

    override fun contentLength(): Long = jsonBody.contentLength()

    /**
     * Being one-shot, the body is not replayed by OkHttp on a retry or follow-up request.
     */
    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        jsonBody.writeTo(sink)
    }
}
