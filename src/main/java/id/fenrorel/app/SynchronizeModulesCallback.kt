/*
 * Handles the reply to a module-access sync on the UI thread. It changes nothing unless the
 * activity still has the session generation, company, user and token captured when the request
 * began. An accepted reply is parsed into a ModuleSnapshot and stored on the activity together
 * with the bootstrap JSON, branding, timezone, server clock, an access signature and the next
 * refresh time. On 401 it hands off to verifyServiceSession; otherwise it may re-navigate, start
 * follow-up refreshes and open biometric settings.
 */
package id.fenrorel.app

class SynchronizeModulesCallback(
    private val activity: MainActivity,
    private val generation: Int,
    private val company: Long,
    private val user: Long,
    private val token: String,
    private val showLoading: Boolean,
    private val wasWaiting: Boolean,
    private val destination: String,
    private val offerBiometric: Boolean,
) : (ApiReply) -> Unit {
    override fun invoke(reply: ApiReply) {
        activity.runOnUiThread {
            // Ignore replies that belong to an older session or another account.
            if (activity.isDestroyed || activity.sessionGeneration != generation || activity.companyId() != company || activity.userId() != user || activity.store.token != token) return@runOnUiThread
            activity.refreshingAccess = false
            activity.accessAttempted = true
            // Kept so the navigation check below can tell whether modules or settings actually
            // changed.
            val oldSignature = activity.accessSignature
            // runCatching turns a parse failure into null, so a malformed successful reply clears
            // access just like a failed one.
            val accepted = if (reply.success) runCatching { id.fenrorel.app.ModuleSnapshot.parse(reply.json, company, user, android.os.SystemClock.elapsedRealtime(), 91) }.getOrNull() else null
            activity.access = accepted
            activity.ispBootstrap = accepted?.let { reply.json }
            if (accepted != null) {
                activity.lastBootstrapChatState = activity.chatBootstrapState()
            } else if (reply.status in setOf(401, 403)) {
                // A 401 or 403 without a snapshot hides chat; other failures keep the last chat
                // state.
                activity.lastBootstrapChatState = "hidden"
            }
            activity.linkedEmployeeId = if (accepted?.employeeLinked == true) reply.json.getJSONObject("self_service").getLong("employee_id") else 0L
            if (accepted != null) {
                val brand = reply.json.optJSONObject("company")
                // The cached bitmap is dropped only when the logo URL differs, so an unchanged
                // logo is reused.
                if (activity.companyBrand?.optString("logo_url") != brand?.optString("logo_url")) activity.brandBitmap = null
                activity.companyBrand = brand
                val serviceUser = reply.json.optJSONObject("user")
                activity.onboardingRequired = serviceUser?.optBoolean("onboarding_required", false) == true
                activity.activeTimezone = java.util.TimeZone.getTimeZone(reply.json.getString("timezone"))
                val serverTime = java.time.Instant.parse(reply.json.getString("server_time"))
                activity.serverClock = ServerClock(serverTime, android.os.SystemClock.elapsedRealtime())
            }
            // The signature is empty on failure, so a change between accepted and failed also
            // counts as a change at the navigation check.
            activity.accessSignature = if (accepted == null) "" else reply.json.optJSONArray("modules").toString() + ":${reply.json.optJSONObject("self_service")}:${reply.json.optJSONObject("persona")}:${activity.onboardingRequired}:${accepted.version}"
            // Set on every reply; the update message wins when the code is CLIENT_TOO_OLD or the
            // server minimum exceeds the 91 passed to parse, e.g. a minimum of 92.
            activity.accessProblem = if (reply.errorCode == "CLIENT_TOO_OLD" || reply.json.optInt("min_client_version_code", 1) > 91) "Versi aplikasi perlu diperbarui." else "Layanan belum tersinkron. Periksa koneksi lalu muat ulang."
            // A failed sync retries after 15 s, an accepted one after 40 s.
            activity.nextAccessRefresh = android.os.SystemClock.elapsedRealtime() + if (accepted == null) 15_000 else 40_000
            if (reply.status == 401) {
                activity.verifyServiceSession(generation, activity.viewGeneration) {
                    if (activity.hasSession() && !activity.gate.locked) {
                        activity.route("Beranda"); activity.ui.home(activity.me!!)
                        activity.ui.message("Konfigurasi belum tersedia", "Konfigurasi belum dapat dibuka. Sesi akun tetap dipertahankan; coba muat ulang layanan.")
                    }
                }
                return@runOnUiThread
            }
            // A locked gate keeps the state set above but skips navigation and follow-ups.
            if (activity.gate.locked) return@runOnUiThread
            if (!activity.working && activity.camera == null && (activity.current != "Lengkapi KTP" || showLoading)) {
                val nextScreen = if (showLoading && activity.current == "Bootstrap") destination else activity.current
                // Example: with showLoading on the Bootstrap screen it opens destination, or
                // Beranda if destination is not visible under the new modules.
                if (showLoading && activity.current == "Bootstrap" || oldSignature != activity.accessSignature || wasWaiting && activity.current in setOf("Beranda", "Aktivitas", "Layanan")) activity.navigate(if (!activity.routeVisible(nextScreen)) "Beranda" else nextScreen)
            }
            if (accepted != null) {
                activity.refreshExtendedAccess(); activity.refreshFsmAccess(); activity.startIChat()
                // resumePendingNotification runs only when resumeBioDraft returns false.
                if (!activity.working && activity.camera == null && !activity.resumeBioDraft()) activity.resumePendingNotification()
            }
            activity.ui.refreshNavigation()
            // This runs even when the sync failed, as long as a session exists.
            if (offerBiometric && activity.hasSession()) {
                activity.setupBiometricAfterLogin = false
                activity.gate.settings()
            }
        }
    }
}
