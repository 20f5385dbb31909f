package id.fenrorel.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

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

    val enabled: Boolean get() = prefs.getBoolean("enabled", false)

    /** Offered after a login, on a phone with a fingerprint set up: lock the app with it. */
    fun settings() {
        if (enabled || Build.VERSION.SDK_INT < 30 || activity.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) return
        activity.ui.confirm("Kunci aplikasi", "Minta sidik jari setiap kali aplikasi dibuka kembali?", "Aktifkan") {
            prefs.edit().putBoolean("enabled", true).apply()
        }
    }

    fun started(now: Long) {
        if (enabled && activity.hasSession() && !locked && !grace.allowsSkipLock(now)) { locked = true; activity.ui.lock(true) }
    }

    fun stopped(now: Long) = grace.stopped(now)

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
        if (activity.hasSession()) activity.navigate(activity.current)
    }
}
