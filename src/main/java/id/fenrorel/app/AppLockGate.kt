package id.fenrorel.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.SystemClock

/**
 * The app lock behind MainActivity.gate. Once turned on, the app locks whenever it comes back to
 * the foreground with a session, unless an outside screen it opened (camera, picker, document) is
 * still within its grace; the phone's fingerprint check opens it again.
 */
class AppLockGate(private val activity: MainActivity) {
    private val prefs = activity.getSharedPreferences("app-lock", Context.MODE_PRIVATE)
    private val operation = BiometricOperation()
    val grace = ExternalReturnGrace()
    var locked = false
        private set
    private var launch: String? = null
    private var restored: ExternalReturnGrace.Pending? = null
    private var arrived = false

    /** The grace of a launch outlives a recreated activity: kept in its saved state, taken back once. */
    init {
        val saved = activity.savedStateRegistry.consumeRestoredStateForKey("grace")
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        if (grace.restore(saved?.getSerializable("grace") as? Map<String, Any?>, SystemClock.elapsedRealtime())) restored = grace.pending.also { launch = it?.id }
        activity.savedStateRegistry.registerSavedStateProvider("grace") { Bundle().apply { putSerializable("grace", grace.snapshot()?.let(::HashMap)) } }
    }

    val enabled: Boolean get() = prefs.getBoolean("enabled", false)

    /** Offered after a login, on a phone with a fingerprint set up: lock the app with it. */
    fun settings() {
        if (enabled || Build.VERSION.SDK_INT < 30 || activity.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) return
        activity.ui.confirm("Kunci aplikasi", "Minta sidik jari setiap kali aplikasi dibuka kembali?", "Aktifkan") {
            prefs.edit().putBoolean("enabled", true).apply()
        }
    }

    /** Called at each start and once the remembered session is confirmed; a start before that has no session yet. */
    fun started(now: Long) {
        if (!activity.hasSession()) return
        val back = restored?.let { CaptureRestore.skipLockAfterRestore(true, arrived, it.startedAt, it.stops, now) } == true
        restored = null
        if (enabled && !locked && !back && !grace.allowsSkipLock(now)) { locked = true; activity.ui.lock(true) }
    }

    fun stopped(now: Long) = grace.stopped(now)

    /** An outside screen that the app opens for its own work (camera, picker, document, installer) begins its grace. */
    fun begin(kind: ExternalReturnGrace.Kind) { launch = grace.begin(kind, SystemClock.elapsedRealtime()) }

    /** Its result ends the grace; after a recreated activity it tells that the same launch came back. */
    fun finish() { arrived = grace.finish(launch) }

    /** The fingerprint check; on the login page there is nothing to open yet. */
    fun authenticate() {
        if (!locked || Build.VERSION.SDK_INT < 28) {
            return activity.ui.message("Sidik jari", "Masuk dengan kata sandi, lalu aktifkan kunci sidik jari.")
        }
        if (!operation.begin("unlock")) return
        val signal = CancellationSignal().apply { setOnCancelListener { operation.cancel() } }
        BiometricPrompt.Builder(activity).setTitle("Buka aplikasi").setSubtitle(activity.companyName())
            .setNegativeButton("Batal", activity.mainExecutor) { _, _ -> operation.cancel(); operation.finish() }.build()
            .authenticate(signal, activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (operation.finish() != null) unlock()
                }

                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    operation.cancel(); operation.finish()
                }
            })
    }

    fun unlock() {
        locked = false
        activity.ui.lock(false)
        // Locked at launch, the start's sync is made again to show the page that it would have shown.
        if (activity.current == "Bootstrap") activity.store.token?.let { activity.syncModules(it, showLoading = true, destination = "Beranda", offerBiometric = false) }
        else if (activity.hasSession()) activity.navigate(activity.current)
    }
}
