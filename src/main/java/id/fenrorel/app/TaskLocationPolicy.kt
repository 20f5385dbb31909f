package id.fenrorel.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/** Rules for task location: which fixes count, how far apart two points are, and who may be tracked. */
object TaskLocationPolicy {
    private const val MAX_ACCURACY_M = 100.0
    private const val MAX_AGE_MS = 60_000L

    /** A fix counts while its coordinates are real (not 0,0), its accuracy is at most 100 m and it is at most a minute old. */
    fun fresh(lat: Double, lng: Double, accuracy: Double, fixMs: Long, nowMs: Long): Boolean =
        lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0) &&
            accuracy.isFinite() && accuracy >= 0.0 && accuracy <= MAX_ACCURACY_M && nowMs - fixMs in 0L..MAX_AGE_MS

    fun fresh(lat: Double, lng: Double, accuracy: Float, fixMs: Long, nowMs: Long): Boolean =
        fresh(lat, lng, accuracy.toDouble(), fixMs, nowMs)

    /** Great-circle distance in metres. */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Full (Pro) task tracking: the same account and company, and task access with Pro. */
    fun authorized(me: JSONObject, company: Long, user: Long): Boolean =
        IspTrackPolicy.identity(me, company, user) && TaskAccess.parse(me).let { it.enabled && it.pro }

    /** The task is this employee's own row and is in a tracked state. */
    fun assigned(task: WorkTask?, employee: Long): Boolean =
        employee > 0 && task != null && task.employee == employee && task.tracking
}
