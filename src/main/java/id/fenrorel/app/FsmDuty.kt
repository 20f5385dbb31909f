/*
 * Builds the JSON bodies for the presence endpoint and interprets the server's replies. The fresh
 * function decides whether a location fix may be sent, and onBody, locationOffBody and offBody
 * produce the three body shapes. After a request, outcome maps the HTTP status and parsed reply to
 * an Outcome, and statusText turns that Outcome into one status line. The intervalMs function
 * derives the delay before the next send from the reply. The object holds no mutable state, only
 * constants and functions.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Helper presence teknisi FSM untuk endpoint POST /api/v1/fsm/presence.
 * Body yang dibentuk hanya {duty,location,lat,lng,accuracy_m,captured_at},
 * {duty,location} atau {duty:"off"}; captured_at ditulis sebagai ISO-8601.
 */
object FsmDuty {
    const val PATH = "/api/v1/fsm/presence"
    /**
     * 180,000 ms is three minutes, and fresh rejects older fixes.
     */
    const val MAX_FIX_AGE_MS = 180_000L
    const val MAX_ACCURACY_M = 2_000.0

    /**
     * INTERVAL_S is the default used when the reply gives no interval, and MIN_S and MAX_S bound
     * every result of intervalMs.
     */
    const val INTERVAL_S = 90
    const val MIN_S = 20
    const val MAX_S = 900

    const val TITLE = "Siaga (siap ditugaskan)"
    const val NOTIFICATION = "CyGap Siaga — lokasi dibagikan ke dispatcher"
    const val OFF = "Siaga mati · lokasi tidak dibagikan"
    const val FORBIDDEN = "Siaga tidak tersedia untuk akun ini"
    const val LOCATION_OFF = "Lokasi tidak aktif"

    /**
     * Milliseconds are dropped, so the text carries whole seconds in UTC with a trailing Z.
     */
    private fun iso(ms: Long): String =
        Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

    /** Fix layak kirim: koordinat finite dalam batas, bukan 0,0,
     * akurasi 0..2.000 m dan usia fix 0..MAX_FIX_AGE_MS. */
    fun fresh(lat: Double, lng: Double, accuracy: Double, ageMs: Long): Boolean =
        lat.isFinite() && lng.isFinite() &&
            lat in -90.0..90.0 && lng in -180.0..180.0 &&
            !(lat == 0.0 && lng == 0.0) &&
            accuracy.isFinite() && accuracy >= 0.0 &&
            accuracy <= MAX_ACCURACY_M && ageMs in 0L..MAX_FIX_AGE_MS

    /**
     * The require checks throw IllegalArgumentException, but they are looser than fresh: a 0,0
     * fix, fix age and accuracy above 2,000 m all pass. Accuracy is rounded half up, so 12.5
     * becomes 13.
     */
    fun onBody(lat: Double, lng: Double, accuracy: Double, capturedAtMs: Long): JSONObject {
        require(lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0) { "Koordinat tidak sah." }
        require(accuracy.isFinite() && accuracy >= 0.0) { "Akurasi tidak sah." }
        require(capturedAtMs > 0L) { "Waktu fix tidak sah." }
        return JSONObject()
            .put("duty", "on")
            .put("location", "ok")
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy_m", Math.round(accuracy).toInt())
            .put("captured_at", iso(capturedAtMs))
    }

    /**
     * Only "denied" or "unavailable" is accepted, and any other text throws.
     */
    fun locationOffBody(state: String): JSONObject {
        require(state == "denied" || state == "unavailable") { "Status lokasi tidak sah." }
        return JSONObject().put("duty", "on").put("location", state)
    }

    fun offBody(): JSONObject = JSONObject().put("duty", "off")

    /** Field yang tidak dikenal diabaikan; `ok` hanya true bila respons
     * memuat boolean `ok=true`. */
    fun reply(json: JSONObject?): FsmPresenceReply {
        // A null reply is read as an empty object, so ok becomes false and duty becomes "".
        val value = json ?: JSONObject()
        // JSON null and blank values become null, and numbers are turned into text.
        fun raw(key: String): String? =
            value.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }
        // Numbers are truncated (90.7 becomes 90), numeric strings are parsed, and anything else
        // gives null.
        fun int(key: String): Int? = when (val v = value.opt(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
        // The comparisons with true mean that a string "true" counts as false.
        return FsmPresenceReply(
            ok = value.opt("ok") == true,
            stored = value.opt("stored") == true,
            reason = raw("reason"),
            duty = value.optString("duty", ""),
            intervalSeconds = int("interval_seconds"),
            minIntervalSeconds = int("min_interval_seconds")
        )
    }

    /**
     * The server minimum is clamped first, and the interval is then raised to it. For example, min
     * 30 and interval 10 give 30,000 ms, interval 2000 gives 900,000 ms, and no reply gives 90,000
     * ms.
     */
    fun intervalMs(r: FsmPresenceReply?): Long {
        val lo = (r?.minIntervalSeconds ?: MIN_S).coerceIn(MIN_S, MAX_S)
        val sec = (r?.intervalSeconds ?: INTERVAL_S).coerceAtLeast(lo).coerceIn(MIN_S, MAX_S)
        return sec * 1_000L
    }

    enum class Outcome { STORED, IGNORED, STALE, INVALID, REJECTED, FORBIDDEN, SESSION, RETRY }

    /**
     * The order of checks matters, because 401 and 403 win before the retry rule. Status 0 means
     * no response and is retried, and other non-2xx statuses are rejected.
     */
    fun outcome(status: Int, json: JSONObject?): Outcome {
        if (status == 401) return Outcome.SESSION
        if (status == 403) return Outcome.FORBIDDEN
        if (status == 0 || status == 408 || status == 429 || status >= 500) return Outcome.RETRY
        if (status !in 200..299) return Outcome.REJECTED
        val r = reply(json)
        if (!r.ok) return Outcome.REJECTED
        // A 2xx reply with ok true but an unknown or missing reason counts as stored.
        return when (r.reason) {
            "TOO_FREQUENT" -> Outcome.IGNORED
            "STALE_FIX" -> Outcome.STALE
            "INVALID_COORDINATE" -> Outcome.INVALID
            else -> Outcome.STORED
        }
    }

    /**
     * Status satu baris untuk hasil pengiriman presence; null untuk IGNORED
     * (tidak ada teks baru yang ditampilkan).
     */
    fun statusText(o: Outcome, location: String, clock: String, accuracy: Int?): String? =
        when (o) {
            // When location is not "ok", the stored state shows LOCATION_OFF instead of a send
            // time. The accuracy suffix appears only when accuracy is given.
            Outcome.STORED ->
                if (location != "ok") LOCATION_OFF
                else "Siaga aktif · terkirim $clock" + (accuracy?.let { " · akurasi ±$it m" } ?: "")
            Outcome.IGNORED -> null
            Outcome.STALE -> "Siaga aktif · menunggu lokasi baru…"
            Outcome.INVALID -> "Siaga aktif · lokasi HP tidak valid, mencoba lagi"
            Outcome.REJECTED -> "Siaga aktif · status belum diterima server, mencoba lagi"
            Outcome.RETRY -> "Siaga aktif · belum terkirim, mencoba lagi saat terhubung"
            Outcome.FORBIDDEN -> FORBIDDEN
            Outcome.SESSION -> "Sesi berakhir. Silakan masuk kembali."
        }

    const val EXPLAIN =
        "Lokasi Anda dikirim tiap ±1,5 menit selama Siaga agar dispatcher bisa menugaskan teknisi terdekat. Berhenti otomatis saat Siaga dimatikan atau keluar akun."

    /** Batas waktu menunggu satu fix lokasi. */
    const val WAIT_FIX_MS = 15_000L
}
