/*
 * Runs one company/user session's realtime chat connection and company event notifications, and
 * keeps it alive in the background through a foreground service. start builds an ApiClient and
 * both listeners for one scope and token, and ties their callbacks to the current generation. stop
 * bumps the generation, which makes those callbacks inert. A single UI owner registers callbacks
 * through attach. Foreground mode is on while the UI is visible or the service runs. The service
 * flows ensureService, then serviceStarted, then serviceStopped, and the starting flag stops
 * duplicate launches.
 */
package id.fenrorel.app

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

internal object NotificationRuntime {
    private var owner: Any? = null
    private var app: Context? = null
    private var store: SessionStore? = null
    private var api: ApiClient? = null
    private var token: String? = null
    /**
     * Incremented by every stop(). Closures captured in start compare against it, so callbacks
     * from an earlier start stop supplying a token or writing state.
     */
    private var generation = 0
    private var scope: Pair<Long, Long>? = null
    private var employee = 0L
    var live: IChatRealtime? = null
        private set
    var events: CompanyEventNotifications? = null
        private set
    private var changed: (() -> Unit)? = null
    private var notifications: ((JSONObject?, Boolean) -> Unit)? = null
    private var terminated: ((Int) -> Unit)? = null
    private var uiVisible = false
    var serviceRunning = false
        private set
    private var starting = false
    var serviceError: String? = null
        private set

    fun attach(
        owner: Any,
        changed: () -> Unit,
        notifications: (JSONObject?, Boolean) -> Unit,
        terminated: (Int) -> Unit,
    ) {
        this.owner = owner
        this.changed = changed
        this.notifications = notifications
        this.terminated = terminated
    }

    fun detach(owner: Any) {
        // Only the most recently attached owner can detach. An older owner's late detach is
        // ignored.
        if (this.owner !== owner) return
        this.owner = null
        changed = null
        notifications = null
        terminated = null
        uiForeground(false)
        // The session survives while the service is running or launching. Otherwise everything is
        // torn down.
        if (!serviceRunning && !starting) stop()
    }

    fun start(
        context: Context,
        base: String,
        company: Long,
        user: Long,
        employee: Long,
        chat: Boolean,
        clock: Instant,
    ) {
        val applicationContext = context.applicationContext
        val sessionStore = store ?: SessionStore(applicationContext).also { store = it }
        val currentToken = sessionStore.token ?: return
        // With the same scope, the same stored token and a live connection, the existing session
        // is reused. Only the employee and the chat flag are updated, with no reconnect.
        if (scope == company to user && token == currentToken && live != null) {
            this.employee = employee
            live?.setChatEnabled(chat)
            return
        }
        // stop runs first so that generation is incremented before activeGeneration is captured,
        // which invalidates any previous start's closures.
        stop()
        app = applicationContext
        scope = company to user
        token = currentToken
        this.employee = employee
        val activeGeneration = generation
        // The realtime clock is the start instant plus monotonic elapsed time. For example, 1500
        // ms later gives clock plus 1.5 s, unaffected by wall-clock changes.
        val monotonicBase = SystemClock.elapsedRealtime()
        // True only while this start's generation, token and scope are still current.
        val activeScope = { activeGeneration == generation && sessionStore.token == currentToken && scope == company to user }
        // The token provider returns null once this scope is no longer active.
        val client = ApiClient(base, { if (activeScope()) currentToken else null }, MainActivity.USER_AGENT)
        api = client
        val startClock = clock.truncatedTo(ChronoUnit.SECONDS)
        events = CompanyEventNotifications(
            applicationContext, client, company, user,
            { this.employee }, activeScope,
            { event, fresh -> notifications?.invoke(event, fresh) },
            { code -> terminate(code) }, startClock,
        )
        live = IChatRealtime(
            applicationContext, client, activeScope,
            { clock.plusMillis(SystemClock.elapsedRealtime() - monotonicBase) },
            { changed?.invoke() },
            { code -> terminate(code) },
            { value -> if (activeScope()) runCatching { sessionStore.chatData(company, user, "cursor", value) } },
            { events?.refresh(); notifications?.invoke(null, true) },
        ).also {
            it.setChatEnabled(chat)
            it.start(company, user, sessionStore.chatData(company, user, "cursor"))
        }
        applyVisibility()
    }

    /**
     * Stops task location sessions and tears down the session. It then reports the code to the
     * callback captured before stop.
     */
    private fun terminate(code: Int) {
        TaskLocationSession.stopAll("Sesi perusahaan berakhir")
        val action = terminated
        stop()
        action?.invoke(code)
    }

    fun uiForeground(value: Boolean) { uiVisible = value; applyVisibility() }
    private fun applyVisibility() {
        // Both listeners stay in foreground mode while either the UI is visible or the service
        // runs.
        val foreground = uiVisible || serviceRunning
        live?.foreground(foreground)
        events?.foreground(foreground)
    }

    fun backgroundEnabled(): Boolean {
        val (company, user) = scope ?: return false
        // Enabled by default: any stored value other than "off", including none, counts as on.
        return store?.chatData(company, user, "background_notifications") != "off"
    }
    fun setBackgroundEnabled(enabled: Boolean) {
        val (company, user) = scope ?: return
        store?.chatData(company, user, "background_notifications", if (enabled) "on" else "off")
        if (!enabled) {
            starting = false
            app?.stopService(Intent(app, RealtimeNotificationService::class.java))
        } else ensureService()
    }
    fun ensureService() {
        val context = app ?: return
        // Launches only from a visible UI with a live session, no service running or pending,
        // background enabled and notification permission granted.
        if (!uiVisible || live == null || serviceRunning || starting || !backgroundEnabled() || !PhoneNotifications.permissionGranted(context)) return
        starting = true
        serviceError = null
        try {
            ContextCompat.startForegroundService(context, Intent(context, RealtimeNotificationService::class.java))
        } catch (e: RuntimeException) {
            starting = false
            serviceError = "Layanan latar belakang belum aktif (${e.javaClass.simpleName}). Buka ulang aplikasi atau aktifkan dari pengaturan notifikasi."
        }
    }
    fun serviceStarted(): Boolean {
        starting = false
        // Lets the service know whether to keep running. False when the session is gone, the token
        // changed or background is disabled.
        if (live == null || token == null || store?.token != token || !backgroundEnabled()) return false
        serviceRunning = true
        applyVisibility()
        return true
    }
    fun serviceStopped(error: String? = null) {
        starting = false
        serviceRunning = false
        if (error != null) serviceError = error
        applyVisibility()
        // Without a visible UI, nothing else keeps the session alive.
        if (!uiVisible) stop()
    }
    fun stop() {
        generation++
        starting = false
        serviceRunning = false
        live?.stop()
        events?.stop()
        api?.cancelAll()
        live = null; events = null; api = null; scope = null; token = null
        app?.stopService(Intent(app, RealtimeNotificationService::class.java))
    }
}
