// Stand-in for the backend's attendance, schedule, face and KTP services: it keeps every check, workplace pick,
// face enrolment and KTP record the app sends, and answers from them and from the "attendance" part of stubs/seed.json.
package id.fenrorel.stubs

import id.fenrorel.app.LocationRules
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** What these routes hold for one server: the company's places and shift, and what the app sent. */
class AttendanceData(seed: JSONObject) {
    /** Places {id, name, lat, lng, radius_m, address}: where checking in and out is allowed. */
    val places: List<JSONObject> = seed.getJSONArray("places").map { it }
    /** {mode, policy_version, max_accuracy_m} of the company's location policy. */
    val rules: JSONObject = seed.getJSONObject("rules")
    /** {name, start_time, end_time}: the shift every day of every user. */
    val shift: JSONObject = seed.getJSONObject("shift")
    /** Every check received: {id, user, type, work_date, at_utc, lat, lng, accuracy_m, location_id, location_label, keterangan?}. */
    val checks = CopyOnWriteArrayList<JSONObject>()
    /** The reply given to each Idempotency-Key of a check, so a replayed check is not recorded twice. */
    val replies = ConcurrentHashMap<String, JSONObject>()
    /** The workplace picked per "user:date". */
    val picked = ConcurrentHashMap<String, Long>()
    /** Per user, what /api/v1/me shows of the identity: faceEnrolled, enrollModes, ktp. */
    val identity = ConcurrentHashMap<Long, JSONObject>()
    /** Per user: the face enrolment {images, glasses, mode}, the KTP photo {size_kb} and the KTP entry {status, source, data}. */
    val faces = ConcurrentHashMap<Long, JSONObject>()
    val ktpPhotos = ConcurrentHashMap<Long, JSONObject>()
    val manual = ConcurrentHashMap<Long, JSONObject>()

    init {
        seed.optJSONObject("identity")?.let { ids -> ids.keys().forEach { identity[it.toLong()] = ids.getJSONObject(it) } }
    }
}

private val held = WeakHashMap<StandInServer, AttendanceData>()

val StandInServer.attendance: AttendanceData
    get() = synchronized(held) { held.getOrPut(this) { AttendanceData(seed.getJSONObject("attendance")) } }

/** Adds the user's face and KTP state to a /api/v1/me object. */
fun StandInServer.identity(s: StandInServer.Session, me: JSONObject): JSONObject {
    me.put("faceEnrolled", false)
    attendance.identity[s.user.id]?.let { id -> id.keys().forEach { me.put(it, id.get(it)) } }
    return me
}

fun StandInServer.attendanceRoutes(): List<StandInServer.Route> = listOf(
    StandInServer.Route("GET", Regex("/api/v1/attendance/today"), true, ::today),
    StandInServer.Route("GET", Regex("/api/v1/attendance/policy"), true) { x ->
        ok().put("policy", policy(x.session!!, today(x.session))).reply()
    },
    StandInServer.Route("POST", Regex("/api/v1/attendance/check"), true, ::check),
    StandInServer.Route("GET", Regex("/api/v1/attendance/receipt"), true, ::receipt),
    StandInServer.Route("GET", Regex("/api/v1/attendance/assignment"), true) { x -> assignment(x, x.query("date")) },
    StandInServer.Route("POST", Regex("/api/v1/attendance/assignment"), true, ::pick),
    StandInServer.Route("GET", Regex("/api/v1/schedule/today"), true) { x -> detail(x.session!!, today(x.session)).reply() },
    StandInServer.Route("GET", Regex("/api/v1/schedule/detail"), true) { x ->
        date(x.query("date"))?.let { detail(x.session!!, it).reply() } ?: badDate()
    },
    StandInServer.Route("GET", Regex("/api/v1/schedule/week"), true, ::week),
    StandInServer.Route("POST", Regex("/api/v1/face/enroll"), true, ::enroll),
    StandInServer.Route("POST", Regex("/api/v1/face/unenroll"), true) { x ->
        val s = x.session!!
        if (attendance.faces.remove(s.user.id) == null) return@Route fail(404, "NOT_FOUND", "Wajah belum terdaftar.")
        identityOf(s).put("faceEnrolled", false)
        ok().reply()
    },
    StandInServer.Route("POST", Regex("/api/v1/onboarding/ktp"), true, ::ktpPhoto),
    StandInServer.Route("GET", Regex("/api/v1/ktp/manual"), true) { x -> manualReply(x.session!!).reply() },
    StandInServer.Route("POST", Regex("/api/v1/ktp/manual"), true, ::ktpManual),
)

private val ZONES = mapOf("Asia/Jakarta" to ("WIB" to 420), "Asia/Makassar" to ("WITA" to 480), "Asia/Jayapura" to ("WIT" to 540))

private fun zone(s: StandInServer.Session): ZoneId = ZoneId.of(s.company.timezone)

private fun today(s: StandInServer.Session): LocalDate = LocalDate.now(zone(s))

private fun date(value: String?): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()

private fun badDate() = fail(400, "VALIDATION_FAILED", "Tanggal tidak sah.")

private fun JSONObject.zoneKeys(s: StandInServer.Session): JSONObject {
    val (label, offset) = ZONES.getValue(s.company.timezone)
    return put("tz", s.company.timezone).put("tz_label", label).put("tz_offset_min", offset).put("tz_source", "company")
}

private fun StandInServer.identityOf(s: StandInServer.Session): JSONObject = attendance.identity.getOrPut(s.user.id) { JSONObject() }

private fun StandInServer.day(s: StandInServer.Session, date: LocalDate): Pair<JSONObject?, JSONObject?> {
    val mine = attendance.checks.filter { it.getLong("user") == s.user.id && it.getString("work_date") == date.toString() }
    return mine.lastOrNull { it.getString("type") == "in" } to mine.lastOrNull { it.getString("type") == "out" }
}

/** What may be done next on the date: in, then out, then nothing. */
private fun StandInServer.next(s: StandInServer.Session, date: LocalDate): String? = day(s, date).let { (a, b) ->
    if (a == null) "in" else if (b == null) "out" else null
}

/** The check-in places of the date are the picked workplace, when one is picked; check-out keeps all. */
private fun StandInServer.places(s: StandInServer.Session, date: LocalDate, action: String): List<JSONObject> {
    val pick = attendance.picked["${s.user.id}:$date"]
    return attendance.places.filter { action != "in" || pick == null || it.getLong("id") == pick }
}

private fun StandInServer.policy(s: StandInServer.Session, date: LocalDate): JSONObject = JSONObject()
    .put("source", "company").put("mode", attendance.rules.getString("mode"))
    .put("checkin_locations", JSONArray(attendance.places)).put("checkout_locations", JSONArray(attendance.places))
    .put("same_place_checkout", true).put("not_implemented", JSONArray())
    .put("policy_version", attendance.rules.getString("policy_version")).put("max_accuracy_m", attendance.rules.getDouble("max_accuracy_m"))
    .put("date", date.toString()).put("timezone", s.company.timezone).zoneKeys(s)

private fun StandInServer.schedule(s: StandInServer.Session): JSONObject = JSONObject(attendance.shift.toString())
    .put("kind", "shift").put("overnight", false).put("tz_label", ZONES.getValue(s.company.timezone).first)

private fun side(record: JSONObject?): Any = record?.let {
    JSONObject().put("at", it.getString("at_utc")).put("location", it.getString("location_label"))
} ?: JSONObject.NULL

private fun StandInServer.today(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val date = today(s)
    val next = next(s, date)
    val entered = day(s, date).first
    val session = if (next != "out" || entered == null) JSONObject.NULL else JSONObject().put("in_event_id", entered.getLong("id"))
        .put("can_check_out", true).put("work_date", date.toString()).put("in_at", entered.getString("at_utc"))
        .put("in_at_local", Instant.parse(entered.getString("at_utc")).atZone(zone(s)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
        .put("tz_label", ZONES.getValue(s.company.timezone).first)
    val pick = attendance.picked["${s.user.id}:$date"]
    return ok().put("next", next ?: JSONObject.NULL).put("session", session).put("forgot_sessions", JSONArray())
        .put("assignment", pick?.let { JSONObject().put("location_id", it) } ?: JSONObject.NULL)
        .put("schedule", JSONObject().put("start", attendance.shift.getString("start_time")).put("end", attendance.shift.getString("end_time")))
        .reply()
}

private fun StandInServer.detail(s: StandInServer.Session, date: LocalDate): JSONObject {
    val (entered, left) = day(s, date)
    val where = JSONObject().put("checkin", JSONArray(attendance.places)).put("checkout", JSONArray(attendance.places))
        .put("same_place_checkout", true).put("source", "company").put("mode", attendance.rules.getString("mode"))
        .put("policy_version", attendance.rules.getString("policy_version")).put("max_accuracy_m", attendance.rules.getDouble("max_accuracy_m"))
    return ok().put("date", date.toString()).put("server_time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        .put("schedule", schedule(s)).put("swaps", JSONArray()).put("where", where).zoneKeys(s)
        .put("attendance", JSONObject().put("next_action", (if (date == today(s)) next(s, date) else null) ?: JSONObject.NULL)
            .put("in", side(entered)).put("out", side(left)))
}

private fun StandInServer.week(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val monday = (if (x.query("date") == null) today(s) else date(x.query("date")) ?: return badDate()).with(DayOfWeek.MONDAY)
    val days = (0L..6L).map { monday.plusDays(it) }.map { d ->
        val (entered, left) = day(s, d)
        JSONObject().put("date", d.toString()).put("schedule", schedule(s)).put("attendance", JSONObject().put("in", side(entered)).put("out", side(left)))
    }
    return ok().put("from", monday.toString()).put("to", monday.plusDays(6).toString()).put("days", JSONArray(days)).reply()
}

private fun jpeg(uri: String): Boolean = uri.startsWith("data:image/jpeg;base64,") && runCatching {
    Base64.getDecoder().decode(uri.substringAfter(',')).let { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }
}.getOrDefault(false)

private fun StandInServer.check(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val key = x.request.getHeader("Idempotency-Key") ?: return fail(400, "VALIDATION_FAILED", "Kunci permintaan wajib dikirim.")
    synchronized(attendance) {
        attendance.replies[key]?.let { return it.reply() }
        val date = today(s)
        val action = x.body.getString("action")
        if (action != next(s, date)) return fail(409, "CONFLICT", "Absensi ini sudah tercatat.")
        val images = x.body.getJSONArray("images")
        if (images.length() != 2 || (0 until 2).any { !jpeg(images.getString(it)) }) {
            return JSONObject().put("ok", false).put("code", "foto_tidak_sah").put("error", "Foto wajah tidak sah.").reply(422)
        }
        // Inside or outside is what the app's own rules say about the places this server holds.
        val places = places(s, date, action)
        val rules = LocationRules(attendance.rules.getString("mode"), attendance.rules.getString("policy_version"),
            attendance.rules.getDouble("max_accuracy_m"), places.map {
                LocationRules.Place(it.getLong("id"), it.getString("name"), it.getDouble("lat"), it.getDouble("lng"), it.getDouble("radius_m"))
            })
        val lat = x.body.getDouble("lat"); val lng = x.body.getDouble("lng")
        rules.rejection(lat, lng, x.body.getDouble("accuracy_m"))?.let { return fail(403, it, "Lokasi absen tidak diterima.") }
        val place = places.firstOrNull { it.getLong("id") == x.body.optLong("location_id") }
        val record = JSONObject().put("id", attendance.checks.size + 1L).put("user", s.user.id).put("type", action)
            .put("work_date", date.toString()).put("at_utc", Instant.parse(x.body.getString("at")).toString())
            .put("lat", lat).put("lng", lng).put("accuracy_m", x.body.getDouble("accuracy_m"))
            .put("location_id", place?.getLong("id") ?: JSONObject.NULL).put("location_label", place?.getString("name") ?: "%.5f, %.5f".format(lat, lng))
        x.body.optString("keterangan").takeIf(String::isNotBlank)?.let { record.put("keterangan", it) }
        attendance.checks.add(record)
        return ok().put("id", record.getLong("id")).also { attendance.replies[key] = it }.reply()
    }
}

private fun StandInServer.receipt(x: StandInServer.Exchange): MockResponse {
    val id = x.query("id")?.toLongOrNull()
    val record = attendance.checks.firstOrNull { it.getLong("id") == id && it.getLong("user") == x.session!!.user.id }
        ?: return fail(404, "NOT_FOUND", "Bukti tidak ditemukan.")
    val receipt = JSONObject(record.toString()).apply { remove("user") }
    return ok().put("receipt", receipt).reply()
}

private fun StandInServer.assignment(x: StandInServer.Exchange, value: String?): MockResponse {
    val s = x.session!!
    val date = date(value) ?: return badDate()
    val pick = attendance.picked["${s.user.id}:$date"]?.let { id -> attendance.places.first { it.getLong("id") == id } }
    return ok().put("date", date.toString()).put("options", JSONArray(attendance.places))
        .put("selected", pick?.let { JSONObject().put("location_id", it.getLong("id")).put("name", it.getString("name")).put("source", "employee") } ?: JSONObject.NULL)
        .put("can_change", attendance.places.size > 1).put("locked_reason", JSONObject.NULL).reply()
}

private fun StandInServer.pick(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val date = date(x.body.getString("date")) ?: return badDate()
    val today = today(s)
    if (date < today || date > today.plusDays(6)) return fail(422, "VALIDATION_FAILED", "Tanggal di luar pilihan.")
    val id = x.body.getLong("location_id")
    if (attendance.places.none { it.getLong("id") == id }) return fail(404, "NOT_FOUND", "Lokasi tidak ditemukan.")
    attendance.picked["${s.user.id}:$date"] = id
    return assignment(x, date.toString())
}

private fun StandInServer.enroll(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val images = x.body.getJSONArray("images")
    val compact = x.body.optString("mode") == "ringkas"
    val glasses = x.body.getBoolean("glasses")
    if (compact && (images.length() != 2 || x.body.optJSONArray("poses")?.toString() != """["lurus","senyum"]""")) {
        return JSONObject().put("ok", false).put("code", "ringkas_tidak_sah").reply(422)
    }
    if (!compact && images.length() != (if (glasses) 14 else 10) || (0 until images.length()).any { !jpeg(images.getString(it)) }) {
        return JSONObject().put("ok", false).put("code", "foto_tidak_sah").reply(422)
    }
    attendance.faces[s.user.id] = JSONObject().put("images", images.length()).put("glasses", glasses).put("mode", if (compact) "ringkas" else "lengkap")
    identityOf(s).put("faceEnrolled", true)
    return ok().reply()
}

private fun StandInServer.ktpPhoto(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val ktp = identityOf(s).optJSONObject("ktp") ?: return fail(403, "FORBIDDEN", "KTP tidak diminta untuk akun ini.")
    if (ktp.optBoolean("done")) return fail(409, "KTP_ALREADY_DONE", "KTP sudah diterima.")
    val photo = x.body.getString("photo_base64")
    if (!jpeg(photo)) return fail(422, "VALIDATION_FAILED", "Foto KTP tidak sah.")
    val size = Base64.getDecoder().decode(photo.substringAfter(',')).size / 1024
    attendance.ktpPhotos[s.user.id] = JSONObject().put("size_kb", size)
    ktp.put("done", true)
    val data = JSONObject().put("nama", s.user.name)
    attendance.manual.putIfAbsent(s.user.id, JSONObject().put("status", "approved").put("source", "photo").put("data", data))
    val member = s.user.memberships.first { it.company == s.company.id }
    return ok().put("state", JSONObject().put("ktp_done", true)).put("ai", ktp.optBoolean("ai")).put("data", data)
        .put("employee", JSONObject().put("id", member.employeeId).put("name", s.user.name))
        .put("name_score", 100).put("size_kb", size).reply()
}

private fun StandInServer.manualReply(s: StandInServer.Session): JSONObject {
    val held = attendance.manual[s.user.id] ?: return ok().put("status", "none").put("source", JSONObject.NULL).put("current", JSONObject.NULL)
    return ok().put("status", held.getString("status")).put("source", held.getString("source"))
        .put("current", JSONObject().put("data", held.getJSONObject("data")))
}

private val KTP_REQUIRED = listOf("nik", "nama", "tempat_lahir", "tanggal_lahir", "jenis_kelamin", "alamat", "kel_desa",
    "kecamatan", "kabupaten_kota", "provinsi")

private fun StandInServer.ktpManual(x: StandInServer.Exchange): MockResponse {
    val s = x.session!!
    val data = x.body.getJSONObject("data")
    val submit = x.body.getBoolean("submit")
    val nik = data.optString("nik")
    val problem = when {
        submit && KTP_REQUIRED.any { data.optString(it).isBlank() } -> "KTP_INCOMPLETE"
        nik.isNotEmpty() && !nik.matches(Regex("[0-9]{16}")) -> "KTP_NIK_INVALID"
        submit && !data.optString("nama").trim().equals(s.user.name, ignoreCase = true) -> "KTP_NAME_MISMATCH"
        nik.isNotEmpty() && attendance.manual.any { (user, held) -> user != s.user.id && held.getJSONObject("data").optString("nik") == nik } -> "KTP_NIK_DUPLICATE"
        else -> null
    }
    if (problem != null) return JSONObject().put("ok", false).put("detail", problem).put("error", "Data KTP belum diterima.").reply(422)
    attendance.manual[s.user.id] = JSONObject().put("status", if (submit) "approved" else "pending").put("source", "manual").put("data", data)
    if (submit) identityOf(s).optJSONObject("ktp")?.put("done", true)
    return manualReply(s).reply()
}
