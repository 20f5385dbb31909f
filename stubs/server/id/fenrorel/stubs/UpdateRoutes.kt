// Stand-in for the update host (sample.example, which runs map to this server through fenrorel.hosts): the
// release manifest the app checks at start and resume, and the APK file it makes for each release.
package id.fenrorel.stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

const val UPDATE_HOST = "sample.example"

/** The releases the update host holds, seeded from seed.json's "update"; a test publishes more by adding to [releases]. */
class Updates(seed: JSONObject) {
    /**
     * A release with its APK, made when it is published: a zip with a text AndroidManifest.xml and the release
     * certificate in META-INF/CERT.RSA, which the phone stand-in (StandInPackages) reads. [sha256] is what the
     * manifest declares.
     */
    class Release(val code: Long, val name: String, val packageName: String, val notes: String = "", val channel: String = "stable") {
        val file = "$packageName-$code.apk"
        val apk: ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("""<manifest package="$packageName" android:versionCode="$code" android:versionName="$name" />""".toByteArray())
                zip.putNextEntry(ZipEntry("META-INF/CERT.RSA"))
                zip.write(StandInPackages.releaseCertificate)
            }
        }.toByteArray()
        var sha256 = sha256(apk)
    }

    val releases = CopyOnWriteArrayList(seed.getJSONArray("releases").map {
        Release(it.getLong("version_code"), it.getString("version_name"), it.getString("package"), it.optString("notes"), it.getString("channel"))
    })
}

private val held = WeakHashMap<StandInServer, Updates>()
val StandInServer.updates: Updates get() = synchronized(held) { held.getOrPut(this) { Updates(seed.getJSONObject("update")) } }

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun StandInServer.updateRoutes(): List<StandInServer.Route> = listOf(
    // The newest release of the channel asked for; an unchanged manifest answers 304 to its ETag.
    StandInServer.Route("GET", Regex("/api/v1/app/version"), false) { x ->
        val latest = updates.releases.filter { it.channel == x.query("channel") }.maxByOrNull { it.code }
        if (latest == null) fail(404, "NOT_FOUND", "Kanal rilis tidak dikenal.")
        else {
            val manifest = ok().put("versionCode", latest.code).put("versionName", latest.name).put("notes", latest.notes)
                .put("mandatory", false).put("minSdk", 26).put("packageName", latest.packageName)
                .put("url", "https://$UPDATE_HOST/downloads/${latest.file}").put("size", latest.apk.size)
                .put("sha256", latest.sha256).put("signerSha256", sha256(StandInPackages.releaseCertificate))
            val etag = "\"${sha256(manifest.toString().toByteArray()).take(16)}\""
            if (x.request.getHeader("If-None-Match") == etag) MockResponse().setResponseCode(304).setHeader("ETag", etag)
            else manifest.reply().setHeader("ETag", etag)
        }
    },
    StandInServer.Route("GET", Regex("/downloads/(.+)"), false) { x ->
        val release = updates.releases.firstOrNull { it.file == x.match.groupValues[1] }
        if (release == null) fail(404, "NOT_FOUND", "Berkas tidak ditemukan.")
        else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(release.apk))
    },
)
