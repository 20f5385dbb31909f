package id.fenrorel.app

import android.os.SystemClock

/**
 * The steps of a module sync, each run by a posted MainActivitySyncRunnable with the state it was
 * posted with: CHECK_SESSION asks /api/v1/me, SESSION_CHECKED applies the verdict and loads the
 * modules, and REFRESH re-syncs them whenever nextAccessRefresh has passed.
 */
object SynchronizeModulesStep {
    const val CHECK_SESSION = 0
    const val SESSION_CHECKED = 1
    const val REFRESH = 2
    const val TICK_MS = 5_000L

    fun runSynchronizeStep(
        activity: MainActivity, index: Int, lifecycle: Long, epoch: Long, session: String, reply: ApiReply?,
        offerBiometric: Boolean, finalRefresh: Boolean, failure: String?, snapshotVerified: Boolean,
    ) {
        // A step of an earlier run, a stopped activity or another token drops itself.
        if (activity.isDestroyed || lifecycle != activity.syncLifecycle || epoch != activity.syncEpoch || session != activity.store.token) return
        fun post(next: Int, delay: Long, result: ApiReply? = null, problem: String? = null, verified: Boolean = snapshotVerified) =
            activity.handler.postDelayed(MainActivitySyncRunnable(activity, next, lifecycle, epoch, session, result, offerBiometric,
                finalRefresh, problem, verified), delay)
        when (index) {
            CHECK_SESSION -> activity.api.call("/api/v1/me") { result -> activity.runOnUiThread { post(SESSION_CHECKED, 0, result) } }
            SESSION_CHECKED -> when (SessionValidation.assess("/api/v1/me", reply ?: return)) {
                SessionVerdict.REVOKED -> activity.clearSession()
                SessionVerdict.VALID -> {
                    activity.me = reply.json.getJSONObject("me")
                    // A remembered session, now confirmed, meets the app lock as a start does.
                    if (!snapshotVerified) activity.gate.started(SystemClock.elapsedRealtime())
                    activity.syncModules(session, showLoading = true, destination = "Beranda", offerBiometric = offerBiometric)
                    post(REFRESH, TICK_MS, verified = true)
                }
                // The server could not confirm the session: it is kept and checked again.
                SessionVerdict.UNKNOWN -> {
                    val problem = failure ?: activity.messageOf(reply, "Sesi belum dapat diperiksa.")
                    var pending = true
                    val recheck = Runnable { if (pending) { pending = false; post(CHECK_SESSION, 0, problem = problem) } }
                    activity.ui.error("Belum tersambung", problem) { activity.handler.removeCallbacks(recheck); activity.handler.post(recheck) }
                    activity.handler.postDelayed(recheck, 15_000)
                }
            }
            REFRESH -> {
                if (activity.hasSession() && !activity.refreshingAccess && SystemClock.elapsedRealtime() >= activity.nextAccessRefresh) activity.reloadModules()
                if (!finalRefresh) post(REFRESH, TICK_MS)
            }
        }
    }
}
