/*
 * Keeps process-wide state for per-task location streams and the stand-by duty, and decides when
 * the foreground TaskLocationService must run. Callers start or stop tracking for a task id or for
 * the duty. Each path records a scope, updates per-task status text and may post a stop or
 * presence request. Most paths end in settle, which stops the service once neither tasks nor the
 * duty need it. The service registers itself in service and reports its own end through ended,
 * which clears both tracks, and duty changes reach dutyListener on the main thread.
 */
package id.fenrorel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.Collections
import org.json.JSONObject

internal object TaskLocationSession {
    /**
     * Task ids being streamed, in insertion order, so ids() lists them in start order and a
     * repeated start leaves the set unchanged.
     */
    private val tasks = linkedSetOf<Long>()
    /**
     * Status text per id, kept after a task stops so status() can still show the stop reason.
     */
    private val statuses = linkedMapOf<Long, String>()
    /**
     * Shared by every id in tasks; a start under a different scope stops all existing tasks first.
     */
    var scope: TaskLocationScope? = null
        private set
    var service: TaskLocationService? = null
    var lastFix: Location? = null
    private var app: Context? = null
    /**
     * Keys company:user:taskId with a stop request in flight; synchronized because request
     * callbacks also remove keys, and start refuses a key still present.
     */
    internal val stopping: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // Siaga (stand-by duty) state, kept apart from the task streams in `tasks`.
    val duty = FsmDutyState()
    /**
     * Non-null only while the duty is held locally; its employee is always 0.
     */
    var dutyScope: TaskLocationScope? = null
        private set
    var dutyFix: Location? = null

    /** Invoked on the main thread whenever the duty's visible state changes. */
    var dutyListener: (() -> Unit)? = null
    /**
     * Moves listener calls and presence replies onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun dutyKey(base: String, company: Long, user: Long): String =
        "$base|$company|$user"

    fun dutyNeedsService(): Boolean = dutyScope != null && duty.needsService

    /**
     * settle uses this to decide whether the service keeps running.
     */
    fun needed(): Boolean = tasks.isNotEmpty() || dutyNeedsService()
    fun ids(): List<Long> = tasks.toList()
    fun active(id: Long): Boolean = id in tasks
    fun status(id: Long): String = statuses[id] ?: "Jejak lokasi belum aktif"
    fun state(id: Long, value: String) {
        statuses[id] = value
    }

    /**
     * Returns null on success or a user-facing error text; checks run as token, ids, notification
     * permission, fine location, an enabled GPS or network provider, then a pending stop, and any
     * failure returns before state changes.
     */
    fun start(
        context: Context,
        base: String,
        company: Long,
        user: Long,
        employee: Long,
        id: Long,
    ): String? {
        val applicationContext = context.applicationContext
        val token = SessionStore(applicationContext).token ?: return "Silakan masuk kembali."
        if (id <= 0 || company <= 0 || user <= 0 || employee <= 0) {
            return "Identitas karyawan belum tersinkron."
        }
        if (!PhoneNotifications.permissionGranted(context)) {
            return "Aktifkan izin notifikasi agar status pelacakan dan tombol Hentikan terlihat di HP."
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return "Izinkan lokasi akurat terlebih dahulu."
        }
        val locationManager = context.getSystemService(LocationManager::class.java)
        // A provider query that throws counts as disabled.
        val enabled = runCatching {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
        if (!enabled) return "Aktifkan lokasi/GPS di HP terlebih dahulu."
        // Must match the key format in notifyStop, or a pending stop would not block restarting
        // this task.
        val key = "$company:$user:$id"
        if (key in stopping) return "Sedang menghentikan sesi sebelumnya. Coba aktifkan kembali sebentar lagi."
        val next = TaskLocationScope(base, company, user, employee, token)
        // TaskLocationScope is a data class, so a changed token alone also stops the old tasks.
        if (scope != null && scope != next) stopTasks("Sesi perusahaan berubah")
        app = applicationContext
        scope = next
        // When false (id already tracked), the catch leaves the id for stop(), which then sends a
        // stop request for it.
        val added = tasks.add(id)
        state(id, "Menyiapkan pelacakan…")
        return try {
            ContextCompat.startForegroundService(context, Intent(context, TaskLocationService::class.java))
            null
        } catch (exception: RuntimeException) {
            // Rolls the task back. If it was the only task, this also clears scope and stops the
            // service. A task added just now never started tracking, so no stop request is sent.
            if (added) tasks.remove(id)
            stop(id, "Belum aktif. Buka tugas dan coba lagi.")
            "Layanan lokasi belum dapat dimulai (${exception.javaClass.simpleName})."
        }
    }

    /**
     * notifyStop runs before removal because it only sends for ids still in tasks and needs scope,
     * which stopTasks clears.
     */
    fun stop(id: Long, reason: String = "Jejak lokasi dihentikan") {
        if (id in tasks) notifyStop(listOf(id))
        service?.forget(id)
        tasks.remove(id)
        state(id, reason)
        if (tasks.isEmpty()) stopTasks(reason) else service?.updateNotification()
    }

    fun stopTasks(reason: String = "Jejak lokasi dihentikan") {
        // Stop requests go out before scope is cleared, since notifyStop returns early without a
        // scope.
        notifyStop(tasks.toList())
        tasks.forEach { state(it, reason) }
        tasks.clear()
        scope = null
        lastFix = null
        // The service can stay up here if the duty still needs it.
        settle()
    }

    /** Takes everything down, including the duty. */
    fun stopAll(reason: String = "Jejak lokasi dihentikan") {
        // Duty goes first; its settle still sees the tasks and keeps the service until stopTasks
        // settles again.
        dutyStop("Siaga mati · lokasi tidak dibagikan")
        stopTasks(reason)
    }

    /**
     * Stops the service when nothing needs it, otherwise calls modeChanged so it can adjust.
     */
    private fun settle() {
        if (!needed()) {
            service?.shutdown()
            // Issued through app, so the request is sent even when service is null.
            app?.let { it.stopService(Intent(it, TaskLocationService::class.java)) }
        } else {
            service?.modeChanged()
        }
    }

    private fun dutyNotify() {
        if (Looper.myLooper() === Looper.getMainLooper()) {
            dutyListener?.invoke()
        } else {
            main.post { dutyListener?.invoke() }
        }
    }

    /**
     * Turns the duty on for the signed-in account. With `location` "denied" it
     * registers once without coordinates; otherwise the foreground service is
     * started.
     */
    fun dutyStart(context: Context, base: String, company: Long, user: Long, location: String): String? {
        // Checks run as token, ids, duty.visible(key), then notification permission unless
        // location is "denied".
        val applicationContext = context.applicationContext
        val token = SessionStore(applicationContext).token ?: return "Silakan masuk kembali."
        if (company <= 0 || user <= 0) return "Identitas akun belum tersinkron."
        val key = dutyKey(base, company, user)
        if (!duty.visible(key)) return "Siaga tidak tersedia untuk akun ini"
        // Without the notification the running duty would have no visible Off control.
        if (location != "denied" && !PhoneNotifications.permissionGranted(context)) {
            return "Aktifkan izin notifikasi agar status Siaga dan tombol Matikan terlihat di HP."
        }
        val next = TaskLocationScope(base, company, user, 0L, token)
        // A different account or token stops the old duty first, which sends its off message.
        if (dutyScope != null && dutyScope != next) dutyStop("Siaga mati · lokasi tidak dibagikan")
        app = applicationContext
        dutyScope = next
        dutyFix = null
        // Uses elapsedRealtime, the same clock as the sentAt values sendDuty passes to dutyReply.
        duty.start(key, SystemClock.elapsedRealtime(), location)
        if (location == "denied") {
            // No location grant: send a single presence without coordinates.
            sendDuty(next, FsmDuty.locationOffBody("denied"), "denied")
            // Whether the service runs now depends only on duty.needsService for this state.
            settle()
            dutyNotify()
            return null
        }
        return try {
            ContextCompat.startForegroundService(context, Intent(context, TaskLocationService::class.java))
            dutyNotify()
            null
        } catch (exception: RuntimeException) {
            // send = false: no presence was sent on this path, so no off message follows.
            dutyStop("Siaga belum aktif.", send = false)
            "Layanan lokasi belum dapat dimulai (${exception.javaClass.simpleName})."
        }
    }

    /**
     * Turns the duty off locally and, if it was on and `send` is set, tells
     * the backend.
     */
    fun dutyStop(reason: String = "Siaga mati · lokasi tidak dibagikan", send: Boolean = true) {
        val s = dutyScope
        // wasOn comes from duty.stop, so calling this while already off sends nothing.
        val wasOn = duty.stop(reason)
        dutyScope = null
        dutyFix = null
        if (wasOn && send && s != null) {
            sendDuty(s, FsmDuty.offBody(), null)
        }
        settle()
        dutyNotify()
    }

    /** Records a change of the location grant while the duty is on. */
    fun dutyLocation(state: String) {
        val s = dutyScope ?: return
        // Ignores calls while off or with an unchanged state, so repeated grant callbacks send
        // nothing.
        if (!duty.on || state == duty.location) return
        duty.location(state)
        if (state == "denied") {
            // Tell the backend the location is no longer shared.
            sendDuty(s, FsmDuty.locationOffBody("denied"), "denied")
            // Re-checks whether the service is still needed after the grant change.
            settle()
        }
        dutyNotify()
    }

    /** Applies a presence reply if it still belongs to the current duty scope. */
    fun dutyReply(s: TaskLocationScope, o: FsmDuty.Outcome, r: FsmPresenceReply?, sentAt: Long, text: String?) {
        // Identity check: a reply for a replaced or stopped scope is dropped, even when a newer
        // scope is equal.
        if (dutyScope === s && duty.on) {
            // A true result drops the scope and fix and lets settle re-check the service.
            if (duty.applied(o, r, sentAt, text)) {
                dutyScope = null
                dutyFix = null
                settle()
            }
            dutyNotify()
        }
    }

    /**
     * Failures while building or issuing the call are swallowed by runCatching; only calls with a
     * location label apply the reply, and off messages (location null) ignore it.
     */
    private fun sendDuty(scope: TaskLocationScope, body: JSONObject, location: String?) {
        val sentAt = SystemClock.elapsedRealtime()
        runCatching {
            ApiClient(scope.base, { scope.credential }, MainActivity.USER_AGENT)
                .call("/api/v1/fsm/presence", body) { result ->
                    if (location != null) {
                        main.post {
                            val out = FsmDuty.outcome(result.status, result.json)
                            // Only a 2xx status yields a parsed reply; other statuses pass just
                            // the outcome.
                            val reply = if (result.status in 200..299) FsmDuty.reply(result.json) else null
                            dutyReply(scope, out, reply, sentAt, FsmDuty.statusText(out, location, "", null))
                        }
                    }
                }
        }
    }

    /**
     * Each key is added before its request and removed in the callback, so start() refuses that
     * task until the callback runs.
     */
    private fun notifyStop(ids: List<Long>) {
        val current = scope ?: return
        val api = ApiClient(current.base, { current.credential }, MainActivity.USER_AGENT)
        ids.forEach { id ->
            val key = "${current.company}:${current.user}:$id"
            stopping.add(key)
            api.call("/api/v1/tasks/$id/location/stop", JSONObject()) { stopping.remove(key) }
        }
    }

    /**
     * Only the registered service may clear state, so an older instance ending after a newer one
     * registered is ignored; unlike stopTasks, no task stop requests are sent and settle is not
     * called.
     */
    fun ended(owner: TaskLocationService) {
        if (service !== owner) return
        service = null
        tasks.forEach { id -> state(id, "Pelacakan berhenti. Aktifkan kembali dari tugas.") }
        tasks.clear()
        scope = null
        lastFix = null
        if (dutyNeedsService()) {
            // The service ended under the duty: turn it off and tell the backend.
            val s = dutyScope
            // Unlike dutyStop, this path skips settle, so nothing is sent to the service that just
            // ended; the off message still goes to the backend.
            duty.stop("Siaga berhenti. Aktifkan kembali dari Smart Hand.")
            dutyScope = null
            dutyFix = null
            if (s != null) sendDuty(s, FsmDuty.offBody(), null)
            dutyNotify()
        }
    }
}
