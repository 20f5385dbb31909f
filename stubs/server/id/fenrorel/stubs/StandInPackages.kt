// Stand-in for the phone's package manager where the app's update needs it: the installed app's signing certificate,
// the "install unknown apps" permission, and reading an APK file (the update host stand-in's: a zip with a text
// AndroidManifest.xml and the signer's certificate in META-INF/CERT.RSA). Tests add it with @Config(shadows = …).
package id.fenrorel.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.zip.ZipFile
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class StandInPackages : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? = runCatching {
        ZipFile(path).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).reader().readText()
            PackageInfo().apply {
                packageName = Regex("package=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
                longVersionCode = Regex("versionCode=\"([0-9]+)\"").find(manifest)!!.groupValues[1].toLong()
                signingInfo = signing(zip.getInputStream(zip.getEntry("META-INF/CERT.RSA")).readBytes())
            }
        }
    }.getOrNull()

    companion object {
        /** The certificate the app's releases are signed with: the installed app's and the update host's APKs'. */
        val releaseCertificate: ByteArray by lazy { HeldCertificate.Builder().commonName("Stand-in release").build().certificate.encoded }

        /** The phone as the update finds it: the app installed with the release certificate, and installs from it allowed. */
        fun install(context: Context) {
            val packages = shadowOf(context.packageManager)
            packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signing(releaseCertificate)
            packages.setCanRequestPackageInstalls(true)
        }

        private fun signing(certificate: ByteArray): SigningInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
    }
}
