package id.fenrorel.app

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/** Reads the update manifest and checks the APK against it and against the installed app. */
object DirectUpdatePolicy {
    /** Null when the manifest names no newer version this Android can run. */
    fun parse(
        json: JSONObject,
        origin: String,
        installedCode: Long,
        sdk: Int,
        packageName: String,
        installedSigners: Set<String>,
    ): DirectUpdate? {
        val code = json.getLong("versionCode")
        if (code <= installedCode || sdk < json.optInt("minSdk", 1)) return null
        val declared = json.optString("packageName").ifEmpty { null }
        if (declared != null && declared != packageName) throw UpdatePackageMismatch()
        val signer = json.optString("signerSha256").lowercase().ifEmpty { null }
        require(signer == null || signer in installedSigners) { "Sertifikat pembaruan berbeda dari aplikasi terpasang." }
        // The APK comes from the update host itself, over HTTPS.
        val url = json.getString("url")
        val target = url.toHttpUrl()
        val home = origin.toHttpUrl()
        require(target.isHttps && target.host == home.host && target.port == home.port) { "Alamat APK di luar $origin." }
        val size = json.getLong("size")
        val sha256 = json.getString("sha256").lowercase()
        require(size > 0 && sha256.matches(Regex("[0-9a-f]{64}"))) { "Ukuran atau hash APK tidak valid." }
        return DirectUpdate(
            code, size, json.optString("versionName").ifBlank { code.toString() }, json.optString("notes"),
            json.optBoolean("mandatory"), url, declared, signer, sha256,
        )
    }

    /** Said after a check the user started that found nothing to install. */
    fun noUpdateMessage(json: JSONObject, installedCode: Long): String {
        val code = json.optLong("versionCode")
        return if (code > installedCode) "Versi ${json.optString("versionName").ifBlank { code.toString() }} memerlukan Android yang lebih baru."
        else "Aplikasi sudah versi terbaru ($installedCode)."
    }

    /** Copies the download, stopping at the first byte past [DirectUpdate.size]; size and hash must match at the end. */
    fun copyVerified(input: InputStream, output: OutputStream, item: DirectUpdate, progress: (Long) -> Unit) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var written = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            written += read
            require(written <= item.size) { "APK lebih besar dari metadata server." }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            progress(written)
        }
        require(written == item.size) { "APK lebih kecil dari metadata server." }
        require(digest.digest().joinToString("") { "%02x".format(it) } == item.sha256) { "Hash APK berbeda dari metadata server." }
    }

    /** Android installs an update only of the same package, signed by the same certificates. */
    fun verifyIdentity(
        installedPackage: String,
        archivePackage: String?,
        installedVersion: Long,
        archiveVersion: Long,
        expectedCode: Long,
        installedSigners: Set<String>,
        archiveSigners: Set<String>,
    ) {
        if (archivePackage != installedPackage) throw UpdatePackageMismatch()
        require(archiveVersion == expectedCode && archiveVersion > installedVersion) { "Versi APK berbeda dari metadata server." }
        require(installedSigners.isNotEmpty() && archiveSigners == installedSigners) { "Sertifikat APK berbeda dari aplikasi terpasang." }
    }
}
