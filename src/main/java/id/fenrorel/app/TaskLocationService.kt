/*
 * Runs a foreground location service with two jobs. It uploads fresh fixes for active tasks, and
 * it posts duty (Siaga) presence whenever the shared session needs the service. State shared with
 * other code lives in TaskLocationSession, which holds the scope, task ids, lastFix, dutyFix and
 * duty. onStartCommand registers location listeners for the current mode, starts a 30-second
 * heartbeat that calls cycle() and runs dutyCycle(). cycle() checks /api/v1/me and then walks the
 * task ids one request at a time through sendNext, where each reply triggers the next step.
 * Replies are posted back to the main handler and dropped if taskGen changed or the service
 * stopped.
 */
package id.fenrorel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Layanan foreground yang mengirim lokasi tugas aktif dan status lokasi
 * Siaga (FSM) ke server selama sesi yang sama masih berlaku.
 */
class TaskLocationService : Service(), LocationListener {
  companion object {
    private const val CHANNEL = "cygap_task_location"
    /**
     * Used both as the foreground notification id and as the request code of both PendingIntents.
     */
    private const val ID = 58001
    /**
     * Action carried by the notification's stop button; onStartCommand turns it into
     * TaskLocationSession.stopAll().
     */
    private const val STOP = "id.fenrorel.app.STOP_TASK_LOCATION"
  }
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var manager: LocationManager
  private var api: ApiClient? = null
  private var session: TaskLocationScope? = null
  /**
   * Bumped by tasksCleared; request() captures it so replies from a replaced task session are
   * ignored.
   */
  private var taskGen = 0
  private var registered = false
  /**
   * One of "task", "duty-net", "duty-gps" or empty; register() compares it with the next mode to
   * avoid re-registering listeners.
   */
  private var mode = ""
  /**
   * Set while a cycle() request chain is running; finish() or tasksCleared clears it.
   */
  private var busy = false
  private var stopped = false
  private var wake: PowerManager.WakeLock? = null
  private var store: SessionStore? = null
  private var heartbeatOn = false
  /**
   * Starting at -30 seconds makes the first cycle pass the 30-second throttle, since
   * elapsedRealtime is never negative: 0 - (-30_000) = 30_000, which is not below 30_000.
   */
  private var lastCycle = -30_000L
  /**
   * Task ids whose location/start call returned tracking=true, so sendNext goes straight to upload
   * for them.
   */
  private val startedTasks = mutableSetOf<Long>()
  private var dutyBusy = false
  private var dutyApi: ApiClient? = null
  /**
   * Scope the cached dutyApi was built for; dutyCycle reuses the client only while this still
   * equals the duty scope.
   */
  private var dutyApiScope: TaskLocationScope? = null
  private var dutyWake: PowerManager.WakeLock? = null

  // Siklus pengiriman lokasi tugas setiap 30 detik sampai layanan berhenti.
  private val heartbeat = object : Runnable {
    override fun run() {
      cycle()
      // Rescheduling stops once stopped is set, and shutdown also removes any pending post.
      if (!stopped) handler.postDelayed(this, 30_000L)
    }
  }

  /**
   * After this, the next pass for the id calls location/start again before uploading.
   */
  fun forget(id: Long) {
    startedTasks.remove(id)
  }

  /**
   * Publishes this instance to TaskLocationSession before anything else and creates the channel
   * even when the service is about to stop. Both wake locks are non-reference-counted, so one
   * release frees them however many acquire calls came before.
   */
  override fun onCreate() {
    super.onCreate()
    TaskLocationSession.service = this
    session = TaskLocationSession.scope
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL, "CyGap · Lokasi tugas", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Status pengiriman lokasi tugas saat aplikasi terbuka atau di latar belakang"
        setSound(null, null); enableVibration(false)
      }
    )
    if (!TaskLocationSession.needed()) {
      stopSelf(); return
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      } else {
        startForeground(ID, notification())
      }
      manager = getSystemService(LocationManager::class.java)
      store = SessionStore(applicationContext)
      session?.let { api = taskApi(it) }
      val power = getSystemService(PowerManager::class.java)
      wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CyGap:TaskLocationUpload").apply { setReferenceCounted(false) }
      dutyWake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CyGap:FsmDutyUpload").apply { setReferenceCounted(false) }
    } catch (e: RuntimeException) {
      TaskLocationSession.stopAll("Lokasi belum aktif. Periksa izin lokasi dan buka ulang tugas.")
      stopSelf()
    }
  }

  /**
   * The credential lambda is evaluated at call time, so it yields null as soon as taskValid()
   * fails, for example after a logout or a scope change.
   */
  private fun taskApi(scope: TaskLocationScope): ApiClient =
    ApiClient(
      scope.base,
      { if (taskValid()) scope.credential else null },
      MainActivity.USER_AGENT
    )

  /**
   * The order matters: switch the client to a new scope, drop tasks without fine permission, mark
   * duty denied, then stop if nothing is valid; only then re-promote, register and start the
   * loops.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == STOP) { TaskLocationSession.stopAll(); return START_NOT_STICKY }
    if (stopped || store == null || !::manager.isInitialized) {
      stopSelf(); return START_NOT_STICKY
    }

    val currentScope = TaskLocationSession.scope
    // A different scope or a missing client means the old task state is stale; tasksCleared bumps
    // taskGen so in-flight replies for the old scope are dropped.
    if (TaskLocationSession.ids().isNotEmpty() && currentScope != null &&
      (currentScope != session || api == null)) {
      tasksCleared()
      session = currentScope; api = taskApi(currentScope)
    }
    // Task tracking requires fine location, while duty only needs fine or coarse.
    if (TaskLocationSession.ids().isNotEmpty() && !fine()) {
      TaskLocationSession.stopTasks("Izin lokasi dicabut")
    }
    if (TaskLocationSession.dutyNeedsService() && !locationGranted()) {
      TaskLocationSession.dutyLocation("denied")
    }
    // The service stops here only if TaskLocationSession no longer needs it; otherwise it stays
    // alive and waits.
    if (!valid()) { if (!TaskLocationSession.needed()) stopSelf(); return START_NOT_STICKY }
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      } else {
        startForeground(ID, notification())
      }
    }
    register()
    // The heartbeat is posted once per service instance; later starts only rerun register and
    // dutyCycle.
    if (!heartbeatOn) { heartbeatOn = true; handler.post(heartbeat) }
    dutyCycle()
    updateNotification()
    return START_NOT_STICKY
  }

  private fun fine() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
    PackageManager.PERMISSION_GRANTED
  private fun locationGranted() = fine() ||
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
    PackageManager.PERMISSION_GRANTED

  /**
   * Requires a live service, a scope equal to the session's current one, a stored token matching
   * its credential and at least one task id.
   */
  private fun taskValid(): Boolean {
    if (stopped || session == null) return false
    if (session != TaskLocationSession.scope) return false
    return store?.token == session?.credential && TaskLocationSession.ids().isNotEmpty()
  }

  /**
   * Duty is valid while the session asks for the service and the stored token still matches the
   * duty scope's credential.
   */
  private fun dutyValid(): Boolean {
    if (stopped || !TaskLocationSession.dutyNeedsService()) return false
    return store?.token == TaskLocationSession.dutyScope?.credential
  }

  private fun valid() = taskValid() || dutyValid()

  // Provider yang tidak ada atau gagal diperiksa dianggap tidak aktif.
  private fun enabled(provider: String): Boolean = runCatching {
    manager.allProviders.contains(provider) && manager.isProviderEnabled(provider)
  }.getOrDefault(false)

  /**
   * Tasks take priority over duty. Duty uses the network provider when it is enabled or when fine
   * permission is missing, and uses GPS only otherwise. Intervals are 30 s for task, 60 s for
   * duty-net and 90 s for duty-gps, with a minimum distance of 0.
   */
  private fun register() {
    if (stopped || !::manager.isInitialized) return
    val next = if (taskValid()) "task" else if (dutyValid()) {
      if (enabled(LocationManager.NETWORK_PROVIDER) || !fine()) "duty-net" else "duty-gps"
    } else ""
    // An unchanged, already registered mode keeps its existing listeners.
    if (next == mode && registered) return
    runCatching { manager.removeUpdates(this) }
    registered = false
    mode = next
    if (next.isEmpty()) return
    try {
      val requested = when (next) {
        "task" -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        "duty-net" -> listOf(LocationManager.NETWORK_PROVIDER)
        else -> listOf(LocationManager.GPS_PROVIDER)
      }
      // Providers the device does not list are skipped instead of requested.
      val providers = requested.filter { manager.allProviders.contains(it) }
      val interval = when (next) { "task" -> 30_000L; "duty-net" -> 60_000L; else -> 90_000L }
      providers.forEach {
        manager.requestLocationUpdates(it, interval, 0f, this, Looper.getMainLooper())
      }
      registered = true
    } catch (e: SecurityException) {
      // Clearing mode makes the next register() call try again rather than treating this mode as
      // current.
      mode = ""
      if (next == "task") TaskLocationSession.stopTasks("Izin lokasi tidak tersedia")
      else TaskLocationSession.dutyLocation("denied")
    } catch (e: RuntimeException) {
      mode = ""
      if (next == "task") TaskLocationSession.stopTasks("Layanan lokasi belum tersedia")
      else TaskLocationSession.dutyLocation("unavailable")
    }
  }

  /**
   * Public entry point for session changes; it clears task state first when no ids remain, so
   * register picks a duty mode or none.
   */
  fun modeChanged() {
    if (stopped) return
    if (TaskLocationSession.ids().isEmpty()) tasksCleared()
    register(); dutyCycle()
    updateNotification()
  }
  private fun tasksCleared() {
    // Returns early when already cleared, so repeated calls don't bump taskGen again.
    if (session == null && api == null) return
    taskGen++; api?.cancelAll(); api = null; session = null
    // Resetting lastCycle lets the first cycle for a new scope run without waiting out the
    // throttle.
    startedTasks.clear(); busy = false; lastCycle = -30_000L
    if (wake?.isHeld == true) wake?.release()
  }

  /**
   * The fix's elapsedRealtimeNanos is converted to milliseconds and passed with the current
   * elapsedRealtime, so TaskLocationPolicy gets both times. dutyFresh instead passes the age: a
   * fix at 1_000_000_000 ns with now = 6_000 ms has an age of 5_000 ms.
   */
  private fun fresh(fix: Location?): Boolean = fix != null && fix.hasAccuracy() &&
    TaskLocationPolicy.fresh(
      fix.latitude, fix.longitude, fix.accuracy,
      fix.elapsedRealtimeNanos / 1_000_000L, SystemClock.elapsedRealtime()
    )

  private fun dutyFresh(fix: Location?): Boolean = fix != null && fix.hasAccuracy() &&
    FsmDuty.fresh(
      fix.latitude, fix.longitude, fix.accuracy.toDouble(),
      SystemClock.elapsedRealtime() - fix.elapsedRealtimeNanos / 1_000_000L
    )

  override fun onLocationChanged(location: Location) {
    // Duty handling runs first and does not depend on tasks; fixArrived returning true triggers an
    // immediate duty send with the new fix.
    if (dutyValid() && dutyFresh(location)) {
      TaskLocationSession.dutyFix = Location(location)
      if (TaskLocationSession.duty.fixArrived(SystemClock.elapsedRealtime())) dutyCycle()
    }
    if (!taskValid()) return
    // Fix yang tidak segar tidak dipakai untuk tugas.
    if (!fresh(location)) return
    // A copy is stored so the session keeps its own Location object.
    TaskLocationSession.lastFix = Location(location)
    cycle()
  }

  @Deprecated("Deprecated in Java")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
  override fun onProviderEnabled(provider: String) { cycle(); register(); dutyCycle() }
  /**
   * Every tracked task is marked as waiting for location; re-registering may switch duty between
   * network and GPS.
   */
  override fun onProviderDisabled(provider: String) {
    TaskLocationSession.ids().forEach { TaskLocationSession.state(it, "Menunggu GPS / lokasi HP") }
    register(); dutyCycle(); updateNotification()
  }

  private fun scheduleDuty() {
    // Removing the old callback first ensures at most one dutyTick is pending.
    handler.removeCallbacks(dutyTick)
    if (!dutyValid()) return
    val wait = TaskLocationSession.duty.delay(SystemClock.elapsedRealtime())
    // Long.MAX_VALUE means nothing is scheduled; other waits are raised to at least one second, so
    // zero or negative delays can't loop tightly.
    if (wait != Long.MAX_VALUE) handler.postDelayed(dutyTick, wait.coerceAtLeast(1_000L))
  }
  private val dutyTick = Runnable { dutyCycle() }

  // Kegagalan satu provider tidak menghalangi provider lainnya.
  private fun lastKnown(): Location? = if (!locationGranted()) null else
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull {
      // Only fixes that pass dutyFresh survive, and the newest by elapsedRealtimeNanos wins, so a
      // recent network fix beats an older GPS one.
      try {
        if (manager.allProviders.contains(it))
          manager.getLastKnownLocation(it) else null
      } catch (e: SecurityException) {
        null
      } catch (e: RuntimeException) {
        null
      }
    }.filter(::dutyFresh).maxByOrNull { it.elapsedRealtimeNanos }

  /**
   * Runs one duty presence send when duty is on, the token matches, permission exists and no send
   * is in flight. A change in provider availability forces a send even when duty is not yet due.
   */
  private fun dutyCycle() {
    handler.removeCallbacks(dutyTick)
    if (stopped) return
    val scope = TaskLocationSession.dutyScope ?: return
    val duty = TaskLocationSession.duty
    if (!duty.on) return
    // A token that no longer matches the duty scope ends duty instead of sending.
    if (store?.token != scope.credential) {
      TaskLocationSession.dutyStop("Sesi berakhir. Silakan masuk kembali."); return
    }
    if (!duty.needsService) return
    if (!locationGranted()) {
      TaskLocationSession.dutyLocation("denied"); return
    }
    if (dutyBusy) return
    val now = SystemClock.elapsedRealtime()
    // GPS disabled with network enabled still counts as "ok"; only both disabled gives
    // "unavailable".
    val availability = when {
      enabled(LocationManager.GPS_PROVIDER) -> "ok"
      enabled(LocationManager.NETWORK_PROVIDER) -> "ok"
      else -> "unavailable"
    }
    val locationChanged = availability != duty.location
    if (locationChanged) TaskLocationSession.dutyLocation(availability)
    if (!locationChanged && !duty.due(now)) { scheduleDuty(); return }

    val fix = if (availability == "ok") {
      // A fresh listener fix is preferred; otherwise the newest fresh last-known fix is used and
      // cached as dutyFix.
      TaskLocationSession.dutyFix?.takeIf(::dutyFresh) ?: lastKnown()?.also {
        TaskLocationSession.dutyFix = Location(it)
      }
    } else null
    // Location is available but there is no fresh fix, so nothing is sent; duty waits, listeners
    // are told and a retry is scheduled.
    if (availability == "ok" && fix == null) {
      duty.waitFix(now); updateNotification()
      TaskLocationSession.dutyListener?.invoke(); scheduleDuty(); return
    }
    val body = fix?.let {
      FsmDuty.onBody(
        it.latitude, it.longitude, it.accuracy.toDouble(), it.time
      )
    } ?: FsmDuty.locationOffBody("unavailable")
    val accuracy = fix?.accuracy?.let(Math::round)
    // The cached client is reused for the same scope. A new one cancels the old client's calls,
    // and its credential lambda checks scope identity plus the token at call time.
    val api = dutyApi?.takeIf { dutyApiScope == scope } ?: ApiClient(
      scope.base,
      { if (TaskLocationSession.dutyScope === scope &&
              store?.token == scope.credential) scope.credential else null },
      MainActivity.USER_AGENT
    ).also {
      dutyApi?.cancelAll()
      dutyApi = it
      dutyApiScope = scope
    }
    // The attempt is recorded before sending, so duty.delay counts from this moment even if the
    // reply is slow or fails.
    duty.attempted(now)
    dutyBusy = true
    // The 60-second timeout releases the wake lock even if no reply ever arrives.
    dutyWake?.acquire(60_000)
    api.call("/api/v1/fsm/presence", body) { reply ->
      handler.post {
        // The busy flag and the wake lock are released before the stopped check, so a late reply
        // never leaves them held.
        dutyBusy = false
        if (dutyWake?.isHeld == true) dutyWake?.release()
        if (stopped) return@post
        val outcome = FsmDuty.outcome(reply.status, reply.json)
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val state = FsmDuty.statusText(outcome, availability, time, accuracy)
        // Reply content is parsed only for 2xx statuses; other statuses pass null along with the
        // outcome.
        val response = if (reply.status in 200..299) FsmDuty.reply(reply.json) else null
        TaskLocationSession.dutyReply(scope, outcome, response, now, state)
        if (!stopped) {
          updateNotification()
          scheduleDuty()
        }
      }
    }
  }

  /**
   * Both the heartbeat and every fresh fix call this, and the 30-second throttle lets only one
   * chain start per window. For example, with lastCycle = 100_000 and now = 120_000 the gap is
   * 20_000 < 30_000, so nothing runs.
   */
  private fun cycle() {
    if (!taskValid()) { if (TaskLocationSession.ids().isNotEmpty())
      TaskLocationSession.stopTasks("Sesi berakhir atau perusahaan berubah"); return }
    if (!fine()) { TaskLocationSession.stopTasks("Izin lokasi dicabut"); return }
    if (busy || SystemClock.elapsedRealtime() - lastCycle < 30_000) return
    busy = true; lastCycle = SystemClock.elapsedRealtime(); wake?.acquire(90_000)
    // /api/v1/me is checked first. If Pro location access is NONE, all tasks stop; otherwise only
    // the tasks IspTrackPolicy drops are stopped before the remaining ids are walked.
    request("/api/v1/me") { reply ->
      if (!reply.success) { failed(reply); finish(); return@request }
      val me = reply.json.optJSONObject("me")
      val scope = session!!
      val isp = IspTrackRegistry.ids(scope.company, scope.user)
      val access = IspTrackPolicy.access(me, scope.company, scope.user, isp)
      if (access == IspTrackPolicy.Access.NONE) { TaskLocationSession.stopTasks("Akses lokasi Pro tidak tersedia"); return@request }
      IspTrackPolicy.dropped(access, TaskLocationSession.ids(), isp)
        .forEach { TaskLocationSession.stop(it, "Akses lokasi Pro tidak tersedia") }
      sendNext(TaskLocationSession.ids().iterator())
    }
  }

  /**
   * Each step sends at most one request, and its reply calls sendNext again, so requests for
   * different tasks never overlap; an exhausted iterator ends the cycle via finish().
   */
  private fun sendNext(ids: Iterator<Long>) {
    if (!taskValid()) return
    if (!ids.hasNext()) { finish(); return }
    val id = ids.next()
    if (!TaskLocationSession.active(id)) { sendNext(ids); return }
    request("/api/v1/tasks/$id") { taskReply ->
      if (!TaskLocationSession.active(id)) { sendNext(ids); return@request }
      if (!taskReply.success) {
        // 403, 404 and 410 stop tracking for that task; other failures go to failed(), which marks
        // it for retry.
        if (taskReply.status in setOf(403, 404, 410)) TaskLocationSession.stop(id, "Tugas tidak tersedia untuk pelacakan")
        else failed(taskReply, id)
        sendNext(ids); return@request
      }
      // A reply that cannot be parsed stops the task rather than tracking one whose status is
      // unknown.
      val parsed = runCatching { TaskLookup.parse(taskReply.json, id) }
      if (parsed.isFailure) {
        TaskLocationSession.stop(id, "Status tugas belum dapat diverifikasi")
        sendNext(ids); return@request
      }
      val lookup = parsed.getOrNull()
      val scope = session!!
      val assigned = IspTrackPolicy.assigned(
        lookup?.mine,
        scope.employee,
        IspTrackRegistry.allowed(scope.company, scope.user, id)
      )
      if (!assigned) {
        TaskLocationSession.stop(id, "Pelacakan selesai / penugasan berubah")
        sendNext(ids); return@request
      }
      // location/start is called only for ids not yet in startedTasks, and success needs tracking
      // to be exactly true.
      if (id in startedTasks) upload(id, ids)
      else request("/api/v1/tasks/$id/location/start", JSONObject()) { started ->
        if (!TaskLocationSession.active(id)) { sendNext(ids); return@request }
        if (started.success && started.json.opt("tracking") == true) {
          startedTasks += id; upload(id, ids)
        } else {
          // Any failure other than 403/404/410 is retried via failed(); those statuses, or a
          // success without tracking=true, stop the task.
          if (started.status !in setOf(403, 404, 410) && !started.success) failed(started, id)
          else TaskLocationSession.stop(id, "Sesi lokasi belum dapat dimulai")
          sendNext(ids)
        }
      }
    }
  }

  /**
   * A missing or stale lastFix is not uploaded; the task shows it is waiting and the chain moves
   * on.
   */
  private fun upload(id: Long, ids: Iterator<Long>) {
    if (!TaskLocationSession.active(id)) { sendNext(ids); return }
    val fix = TaskLocationSession.lastFix
    if (!fresh(fix)) {
      TaskLocationSession.state(id, "Menunggu lokasi GPS baru…")
      sendNext(ids)
      return
    }
    val loc = fix!!
    val body = JSONObject()
      .put("lat", loc.latitude).put("lng", loc.longitude)
      .put("accuracy", loc.accuracy)
      .put("captured_at", Instant.ofEpochMilli(loc.time).toString())
      .put("is_mock", IspGps.isMock(loc))
    request("/api/v1/tasks/$id/location", body) { reply ->
      if (!TaskLocationSession.active(id)) { sendNext(ids); return@request }
      // A server stop signal wins, then stored=true shows the send time and accuracy; any other
      // success reflects the STALE_FIX reason.
      if (reply.success && DriverRules.stopLocation(reply.json)) TaskLocationSession.stop(id, "Berbagi lokasi dihentikan oleh server")
      else if (reply.success && reply.json.opt("stored") == true)
        TaskLocationSession.state(id, "Terkirim ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())} · akurasi ±${loc.accuracy.toInt()} m")
      else if (reply.success) TaskLocationSession.state(id, if (reply.json.optString("reason") == "STALE_FIX") "Menunggu lokasi GPS baru…" else "Berbagi lokasi aktif")
      else if (reply.status in setOf(403, 404, 410)) TaskLocationSession.stop(id, "Akses lokasi tidak tersedia")
      else failed(reply, id)
      sendNext(ids)
    }
  }

  /**
   * Nothing is sent once the task session is invalid. Replies are posted back to the main handler,
   * and one that arrives after the scope became invalid stops the tasks instead of reaching done.
   */
  private fun request(path: String, body: JSONObject? = null, done: (ApiReply) -> Unit) {
    if (!taskValid()) return
    val generation = taskGen
    api?.call(path, body) { reply ->
      handler.post {
        // Drop replies that belong to an earlier task generation or arrive after shutdown.
        if (generation != taskGen || stopped) return@post
        if (taskValid()) done(reply)
        else if (TaskLocationSession.ids().isNotEmpty()) TaskLocationSession.stopTasks("Sesi berakhir")
      }
    }
  }
  private fun failed(reply: ApiReply, id: Long? = null) {
    // 401 ends everything; 403 without an id comes from the /me check and stops all tasks. Other
    // failures mark the given task, or all tasks, for retry.
    if (reply.status == 401) { TaskLocationSession.stopAll("Sesi berakhir. Silakan masuk kembali."); return }
    if (reply.status == 403 && id == null) { TaskLocationSession.stopTasks("Akses perusahaan berubah"); return }
    (if (id == null) TaskLocationSession.ids() else listOf(id)).forEach {
      TaskLocationSession.state(it, "Belum terkirim · mencoba lagi saat terhubung")
    }
  }
  /**
   * Ends a cycle chain so the next heartbeat or fix can start another, and releases the upload
   * wake lock.
   */
  private fun finish() { busy = false; if (wake?.isHeld == true) wake?.release(); updateNotification() }

  private fun notification(): Notification {
    val openIntent = PendingIntent.getActivity(
      this, ID, Intent(this, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val stopIntent = PendingIntent.getService(
      this, ID, Intent(this, TaskLocationService::class.java).setAction(STOP),
      PendingIntent.FLAG_IMMUTABLE
    )
    val ids = TaskLocationSession.ids()
    // A single task shows its own status line; several tasks show a count.
    val task = if (ids.size == 1) TaskLocationSession.status(ids.first())
      else "${ids.size} tugas · mengirim lokasi selama tugas aktif"
    val duty = TaskLocationSession.dutyNeedsService()
    val headline = if (duty) "CyGap Siaga — lokasi dibagikan ke dispatcher"
    else "CyGap · Lokasi tugas aktif"
    // Duty status takes over the body when duty needs the service, and the stop action is labelled
    // for duty only when no tasks are tracked.
    val body = if (duty && ids.isEmpty()) TaskLocationSession.duty.status
    else if (duty) "${TaskLocationSession.duty.status} · ${ids.size} tugas dilacak"
    else task
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_chat_notification)
      .setContentTitle(headline)
      .setContentText(body)
      .setContentIntent(openIntent).setOngoing(true).setOnlyAlertOnce(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .addAction(
        0,
        if (duty && ids.isEmpty()) "Matikan Siaga" else "Hentikan lokasi",
        stopIntent
      )
      .build()
  }
  fun updateNotification() {
    // Nothing is posted unless task or duty work is valid, so a stopping service does not re-post
    // its notification.
    if (valid()) getSystemService(NotificationManager::class.java).notify(ID, notification())
  }

  /**
   * Idempotent: the stopped flag blocks later cycles and replies. Clearing every handler message
   * removes the heartbeat, dutyTick and queued reply posts before the clients, listeners and wake
   * locks are released.
   */
  fun shutdown() {
    if (stopped) return
    stopped = true
    handler.removeCallbacksAndMessages(null)
    api?.cancelAll(); api = null
    dutyApi?.cancelAll(); dutyApi = null; dutyApiScope = null
    if (dutyWake?.isHeld == true) dutyWake?.release()
    if (::manager.isInitialized) runCatching { manager.removeUpdates(this) }
    if (wake?.isHeld == true) wake?.release()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }
  override fun onDestroy() {
    shutdown()
    // Lets the session drop its reference to this instance after the shutdown has finished.
    TaskLocationSession.ended(this)
    super.onDestroy()
  }
  override fun onBind(intent: Intent?): IBinder? = null
}
