/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK into the
 * cache, verifies it against the installed package and hands it to the system installer. check()
 * fetches on a worker thread and posts the parsed result back to the main thread, which stores it
 * and calls present(). present() shows a dialog whose button leads to download() or install(), and
 * a successful download() ends by calling install(). The busy, external and closed flags, written
 * only on the main thread, keep checks, downloads and dialogs from overlapping. Nothing resets
 * closed, so close() ends the instance.
 */
package id.fenrorel.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * activity supplies the package manager, cache directory, gate and result registration. While
 * ready returns false, present() and install() do nothing, and a failed manual check shows a toast
 * instead of a dialog.
 */
class DirectApkUpdater(
    private val activity: MainActivity,
    private val ready: () -> Boolean,
) {
    /**
     * Redirects are off, so any 3xx answer other than 304 fails the isSuccessful test in check()
     * or download() instead of being followed. callTimeout caps a whole call, including a full APK
     * download, at ten minutes.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .let(HostMap::install)
        .build()

    private val main = Handler(Looper.getMainLooper())
    private var closed = false
    /**
     * True while a version request or a download is in flight. Both check() and present() refuse
     * to start while it is set.
     */
    private var busy = false
    /**
     * True from launching the settings or installer screen until its result callback runs, so no
     * check, dialog or second launch starts meanwhile.
     */
    private var external = false
    /**
     * Held only so close() can cancel whatever request is running.
     */
    private var call: Call? = null
    private var dialog: AlertDialog? = null

    /**
     * elapsedRealtime in milliseconds when the last request started. Zero means no request has
     * started yet, or that the next silent check must go to the network.
     */
    private var lastCheck = 0L
    /**
     * Sent as If-None-Match. On a 304 reply the stored manifest is parsed again instead of a new
     * body.
     */
    private var etag: String? = null
    private var manifest: JSONObject? = null
    private var update: DirectUpdate? = null
    /**
     * Version code the user postponed with Nanti or by cancelling. present() stays silent for it
     * until a manual check clears it.
     */
    private var dismissedCode: Long? = null
    /**
     * Verified APK waiting to be installed. The dialog offers install instead of download while it
     * exists.
     */
    private var file: File? = null

    /**
     * The result code is ignored; only a fresh canRequestPackageInstalls() decides whether to
     * retry install().
     */
    private val permissions = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        external = false
        if (activity.packageManager.canRequestPackageInstalls()) install()
        else {
            notice("Izin pemasangan belum diberikan. APK tersimpan; tekan Perbarui sekarang untuk mencoba lagi.")
            present()
        }
    }

    /**
     * Success is judged by the installed version code, not by the result code. For example, if
     * pending.code is 42 and the package now reports 42 or more, the APK and pending update are
     * dropped.
     */
    private val installer = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        external = false
        // Pairs with gate.begin in install().
        activity.gate.finish()
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).version()
        val pending = update
        if (pending != null && current >= pending.code) {
            file?.delete()
            file = null
            update = null
            notice("Pembaruan terpasang.")
        } else {
            notice("Pembaruan belum terpasang. Anda dapat mencoba pemasangan kembali.")
            present()
        }
    }

    private fun live(): Boolean = !closed && !activity.isDestroyed && !activity.isFinishing

    private fun post(action: () -> Unit) {
        // The action is dropped if the updater was closed or the activity is finishing by the time
        // it runs.
        main.post { if (live()) action() }
    }

    private fun notice(message: String) {
        if (live()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    fun check(silent: Boolean) {
        if (closed || busy || external) return
        if (!silent) {
            // A manual check clears any postponement and, if an update is already known, shows it
            // without touching the network.
            dismissedCode = null
            update?.let {
                present()
                return
            }
        }
        // Silent checks reuse the last result for ten minutes.
        if (silent && lastCheck != 0L && SystemClock.elapsedRealtime() - lastCheck < 10 * 60 * 1000L) {
            present()
            return
        }
        // Set before the worker starts so a second call returns at the guard above.
        busy = true
        lastCheck = SystemClock.elapsedRealtime()
        if (!silent) notice("Memeriksa pembaruan di sample.example…")

        val request = Request.Builder()
            .url("https://sample.example/api/v1/app/version?versionCode=${BuildConfig.VERSION_CODE}&channel=stable")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .apply { etag?.let { header("If-None-Match", it) } }
            .build()
        val requestCall = client.newCall(request)
        call = requestCall

        thread(name = "sample-update-check") {
            val result = runCatching {
                requestCall.execute().use { response ->
                    if (response.code == 304) {
                        // A 304 is only usable after an earlier 200 stored a manifest. The cached
                        // JSON is re-parsed against the current version and signers.
                        val cached = manifest ?: error("Manifest belum tersimpan. Periksa pembaruan kembali.")
                        return@runCatching Triple(
                            DirectUpdatePolicy.parse(
                                cached,
                                "https://sample.example",
                                BuildConfig.VERSION_CODE.toLong(),
                                Build.VERSION.SDK_INT,
                                activity.packageName,
                                installedSigners(),
                            ),
                            cached,
                            etag,
                        )
                    }
                    if (!response.isSuccessful) error("Server pembaruan belum tersedia (HTTP ${response.code}).")
                    // The body is copied in 4 KiB chunks so an oversized reply is rejected before
                    // it is fully buffered.
                    val body = response.body?.byteStream()
                        ?.use { source ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4_096)
                            while (true) {
                                val read = source.read(buffer)
                                if (read < 0) break
                                // The size is tested before each write: a body of exactly 65,536
                                // bytes passes, and one more byte throws.
                                require(output.size() + read <= 64 * 1024) { "Respons pembaruan terlalu besar." }
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                        ?.toString(Charsets.UTF_8)
                        ?.let(::JSONObject)
                        ?: error("Respons pembaruan kosong.")
                    // Carries the parsed update, which is null when none applies, along with the
                    // raw JSON and the new ETag.
                    Triple(
                        DirectUpdatePolicy.parse(
                            body,
                            "https://sample.example",
                            BuildConfig.VERSION_CODE.toLong(),
                            Build.VERSION.SDK_INT,
                            activity.packageName,
                            installedSigners(),
                        ),
                        body,
                        response.header("ETag"),
                    )
                }
            }
            // All result handling runs on the main thread, the only place the shared fields are
            // written.
            post {
                busy = false
                call = null
                result.onSuccess { (next, json, newEtag) ->
                    if (next != update) {
                        file?.delete()
                        file = null
                    }
                    update = next
                    manifest = json
                    etag = newEtag
                    if (next == null && !silent) {
                        notice(DirectUpdatePolicy.noUpdateMessage(json, BuildConfig.VERSION_CODE.toLong()))
                    }
                    present()
                }
                result.onFailure { error ->
                    if (silent || !ready()) {
                        if (!silent) notice(UpdateErrors.message(error))
                    } else {
                        dialog?.dismiss()
                        dialog = AlertDialog.Builder(activity)
                            .setTitle("Pembaruan belum dapat dipasang")
                            .setMessage(
                                UpdateErrors.message(error) +
                                    "\n\nVersi terpasang: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                                    "Package: ${activity.packageName}\n\nAplikasi dan data Anda tetap tersimpan.",
                            )
                            .setPositiveButton("Coba lagi") { _, _ ->
                                dialog = null
                                // Retries as a manual check, which also clears any postponement.
                                check(false)
                            }
                            .setNegativeButton("Tutup") { _, _ -> dialog = null }
                            .show()
                    }
                }
            }
        }
    }

    fun present() {
        // No dialog is shown while busy, while another screen is open, while one is already
        // visible, or for a postponed code.
        val item = update ?: return
        if (!live() || !ready() || busy || external) return
        if (dialog?.isShowing == true) return
        if (dismissedCode == item.code) return

        // Bytes to MiB with one decimal; for example, 15,728,640 bytes shows as 15.0 MB.
        val size = item.size / 1_048_576.0
        fun formatOne(value: Double): String = String.format("%.1f", value)
        val message = buildString {
            append("Versi terpasang ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
            append("Versi baru ${item.name} (${item.code}) • ${formatOne(size)} MB\n\n")
            append(item.notes.ifBlank { "Pembaruan tersedia dari sample.example." })
            append("\n\nAndroid mungkin meminta izin pemasangan. Data akun tetap tersimpan.")
        }
        // A mandatory update cannot be cancelled, and its negative button finishes the activity
        // instead of postponing.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Pembaruan Sample.example")
            .setMessage(message)
            .setCancelable(!item.mandatory)
            .setPositiveButton(if (file?.isFile == true) "Pasang pembaruan" else "Perbarui sekarang") { _, _ ->
                dialog = null
                if (file?.isFile == true) install() else download(item)
            }
            .setNegativeButton(if (item.mandatory) "Tutup aplikasi" else "Nanti") { _, _ ->
                dialog = null
                if (item.mandatory) activity.finish() else dismissedCode = item.code
            }
            .create()
        // Back or outside-touch cancelling counts as postponing this version.
        dialog?.setOnCancelListener { dismissedCode = item.code }
        dialog?.show()
    }

    private fun download(item: DirectUpdate) {
        // Guards against a second tap; busy also keeps check() and present() away until the
        // download settles.
        if (busy) return
        busy = true
        val pendingDirectory = File(activity.cacheDir, "apk").apply { mkdirs() }
        // Drop leftover downloads older than a day.
        pendingDirectory.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1_000L }
            ?.forEach(File::delete)
        // A random token gives each download fresh names, so leftovers from another attempt are
        // never reused.
        val token = UUID.randomUUID().toString()
        val partial = File(pendingDirectory, "$token.part")
        val destination = File(pendingDirectory, "$token.apk")
        val request = Request.Builder().url(item.url).build()
        val downloadCall = client.newCall(request)
        call = downloadCall
        // The Batal button cancels the call, which makes execute or the copy throw and ends in the
        // failure branch.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Mengunduh pembaruan")
            .setMessage("0% — ${item.name}")
            .setNegativeButton("Batal") { _, _ -> downloadCall.cancel() }
            .setCancelable(false)
            .show()

        thread(name = "sample-update-download") {
            val result = runCatching {
                partial.delete()
                destination.delete()
                downloadCall.execute().use { response ->
                    if (!response.isSuccessful) error("Unduhan gagal (HTTP ${response.code}).")
                    val body = response.body ?: error("Berkas APK kosong.")
                    // A length of -1 means the server did not declare one and is accepted. Any
                    // declared length must equal the manifest size.
                    require(body.contentLength() < 0 || body.contentLength() == item.size) {
                        "Ukuran APK di server berubah. Periksa pembaruan kembali."
                    }
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            DirectUpdatePolicy.copyVerified(input, output, item) { written ->
                                val percent = (written * 100 / item.size).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    post { dialog?.setMessage("$percent% — ${item.name}") }
                                }
                            }
                        }
                    }
                }
                // Verification runs on the .part file, so a .apk name only exists for a file that
                // passed every check.
                verifyApk(partial, item)
                check(partial.renameTo(destination)) { "APK belum dapat disimpan. Periksa ruang penyimpanan." }
                destination
            }
            // After a successful rename this finds nothing. After a failure it removes partial
            // data.
            partial.delete()

            post {
                busy = false
                call = null
                dialog?.dismiss()
                dialog = null
                result.onSuccess {
                    file = it
                    install()
                }
                result.onFailure { error ->
                    destination.delete()
                    // Failure forgets the update and resets lastCheck, so the silent check below
                    // fetches the manifest again instead of reusing the old one.
                    update = null
                    file = null
                    lastCheck = 0L
                    notice(UpdateErrors.message(error, true))
                    check(true)
                }
            }
        }
    }

    /**
     * Signer fingerprints of the running app, compared against the manifest and the downloaded
     * archive.
     */
    private fun installedSigners(): Set<String> {
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        return activity.packageManager.getPackageInfo(activity.packageName, flags).signers()
    }

    // Lowercase hex SHA-256 fingerprints of the signing certificates.
    private fun PackageInfo.signers(): Set<String> {
        val signed = if (Build.VERSION.SDK_INT >= 28) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            signatures
        } ?: return emptySet()
        // Each certificate becomes a 64-character string; %02x prints each byte as two unsigned
        // hex digits.
        return signed.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    private fun PackageInfo.version(): Long =
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * Throws on any mismatch; the exception travels to download()'s failure branch and its message
     * is shown to the user.
     */
    private fun verifyApk(apk: File, expected: DirectUpdate) {
        val manager = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val installed = manager.getPackageInfo(activity.packageName, flags)
        // The archive is read with the same certificate flags as the installed package, so both
        // signer sets are comparable.
        val archive = manager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: error("Berkas bukan APK Android yang valid.")
        DirectUpdatePolicy.verifyIdentity(
            activity.packageName,
            archive.packageName,
            installed.version(),
            archive.version(),
            expected.code,
            installed.signers(),
            archive.signers(),
        )
        require(expected.packageName == null || expected.packageName == archive.packageName) {
            "Package APK berbeda dari metadata server."
        }
        // When the manifest names a signer, the archive must be signed by exactly that one
        // certificate and no other.
        require(expected.signer == null || archive.signers() == setOf(expected.signer)) {
            "Sertifikat APK berbeda dari metadata server."
        }
    }

    private fun install() {
        // Returns without effect when no verified file exists, leaving present() to offer the
        // download again.
        if (!live() || external || !ready()) return
        val apk = file?.takeIf(File::isFile) ?: return
        runCatching {
            // Without the unknown-sources permission, the settings screen opens first and its
            // callback calls install() again.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                external = true
                permissions.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
                return
            }
            // The authority must match a FileProvider configured to serve the cache apk folder;
            // otherwise this throws and the failure branch runs.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.apkprovider", apk)
            // Set only after the URI is built, so a throw above never leaves the flag raised.
            external = true
            activity.gate.begin(ExternalReturnGrace.Kind.DOCUMENT)
            installer.launch(
                Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true),
            )
        }.onFailure {
            // Clears the flag set before a failed launch so later checks and dialogs are not
            // blocked.
            external = false
            notice("Pemasang Android belum dapat dibuka. Coba lagi melalui Pembaruan aplikasi.")
            present()
        }
    }

    fun pause() {
        // dismissedCode is left alone, so present() shows the same update again later.
        dialog?.dismiss()
        dialog = null
    }

    fun close() {
        // With closed set, live() turns false, so queued posts, toasts and dialogs no longer act.
        closed = true
        call?.cancel()
        dialog?.dismiss()
        main.removeCallbacksAndMessages(null)
        client.connectionPool.evictAll()
        // The client's dispatcher threads are stopped, and nothing here restarts them.
        client.dispatcher.executorService.shutdown()
    }
}
