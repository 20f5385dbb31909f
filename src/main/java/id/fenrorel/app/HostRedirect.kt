package id.fenrorel.app

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends calls for a fixed outside host to another address, only when the system property
 * fenrorel.hosts names one ("host=https://address:port", comma-separated); runs against stand-ins
 * set it, users have none.
 */
object HostRedirect : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val target = System.getProperty("fenrorel.hosts").orEmpty().split(',').map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == request.url.host }?.get(1)?.toHttpUrlOrNull() ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()).build())
    }
}
