package id.fenrorel.app

import java.net.InetAddress
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Hosts that a run on a development machine maps to stand-ins: the system property `fenrorel.hosts`
 * ("host=address:port,…", set only by such runs) sends calls for each named host to that address and
 * port. The URL keeps the host's name, so TLS still checks the certificate for it. Users have no such
 * property and their clients stay as built.
 */
object HostMap {
    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val hosts = System.getProperty("fenrorel.hosts").orEmpty().split(',').filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        if (hosts.isEmpty()) return builder
        return builder
            .dns(object : Dns {
                override fun lookup(hostname: String) =
                    hosts[hostname]?.let { listOf(InetAddress.getByName(it.substringBeforeLast(':'))) } ?: Dns.SYSTEM.lookup(hostname)
            })
            .addInterceptor { chain ->
                val request = chain.request()
                val port = hosts[request.url.host]?.substringAfterLast(':')?.toIntOrNull()
                    ?: return@addInterceptor chain.proceed(request)
                chain.proceed(request.newBuilder().url(request.url.newBuilder().port(port).build()).build())
            }
    }
}
