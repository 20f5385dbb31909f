// The stand-in's workforce area: people, shifts, the roster and duty, leave, overtime with attachments,
// the company attendance board and recap, and the finance summary, answered from what it holds.
package id.fenrorel.stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.WeakHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** What the workforce routes hold, seeded from seed.json's "workforce"; rows keep the keys the app reads. */
class Workforce(server: StandInServer) {
    private val seed = server.seed.getJSONObject("workforce")
    val people = seed.getJSONArray("people").map { it }.toMutableList()
    val shifts = seed.getJSONArray("shifts").map { it }.toMutableList()
    val leaveTypes = seed.getJSONArray("leave_types").map { it }
    val finance = seed.getJSONArray("finance").map { it }
    val overtimePolicy: JSONObject = seed.getJSONObject("overtime_policy")
    /** Days at work {employee_id, date, in, out, late}; seeded days count back from the company's today. */
    val attendance = seed.getJSONArray("attendance").map { a ->
        val org = people.first { it.getLong("id") == a.getLong("employee_id") }.getLong("org_id")
        JSONObject(a.toString()).put("date", server.today(org).minusDays(a.getLong("days_ago")).toString())
    }.toMutableList()
    val assignments = mutableListOf<JSONObject>()
    val duties = mutableListOf<JSONObject>()
    val leaves = mutableListOf<JSONObject>()
    val overtime = mutableListOf<JSONObject>()
    class Attachment(val id: Long, val user: Long, val key: String, val draft: String, val name: String, val mime: String, val bytes: ByteArray) {
        var used = false
    }
    val attachments = mutableListOf<Attachment>()
    /** Replies to overtime requests by user and Idempotency-Key, so a repeated send is not a second request. */
    val sent = HashMap<String, JSONObject>()
    private var last = 5000L
    fun next() = ++last
}

private val held = WeakHashMap<StandInServer, Workforce>()
val StandInServer.workforce: Workforce get() = synchronized(held) { held.getOrPut(this) { Workforce(this) } }

fun StandInServer.today(org: Long): LocalDate = LocalDate.now(ZoneId.of(data.company(org).timezone))

private val StandInServer.Exchange.org get() = session!!.company.id
private val StandInServer.Exchange.user get() = session!!.user.id
private val StandInServer.Exchange.employee get() = session!!.user.memberships.first { it.company == org }.employeeId

private fun invalid(text: String = "Periksa kembali data yang dikirim.") = fail(422, "VALIDATION_FAILED", text)
private fun missing() = fail(404, "NOT_FOUND", "Tidak ditemukan")
private fun day(value: String?) = runCatching { LocalDate.parse(value).toString() }.getOrNull()
private fun time(value: String?) = runCatching { LocalTime.parse(value).toString() }.getOrNull()
private fun JSONObject.of(org: Long) = getLong("org_id") == org
private fun JSONObject.at(employee: Long, date: String) = getLong("employee_id") == employee && getString("date") == date

fun StandInServer.workforceRoutes(): List<StandInServer.Route> {
    val w = workforce
    fun r(method: String, path: String, handle: (StandInServer.Exchange) -> MockResponse) =
        StandInServer.Route(method, Regex(path), true) { x -> synchronized(w) { handle(x) } }
    fun active(org: Long) = w.people.filter { it.of(org) && it.optString("status") == "active" }
    fun person(org: Long, id: Long) = w.people.firstOrNull { it.of(org) && it.getLong("id") == id }
    fun shift(org: Long, id: Long) = w.shifts.firstOrNull { it.of(org) && it.getLong("id") == id }
    /** An existing row of the company when the body names an id, else a new one added to [rows]. */
    fun row(rows: MutableList<JSONObject>, org: Long, body: JSONObject) = if (body.has("id")) rows.firstOrNull { it.of(org) && it.getLong("id") == body.getLong("id") }
        else JSONObject().put("id", w.next()).put("org_id", org).also(rows::add)
    fun ref(a: Workforce.Attachment) = JSONObject().put("id", a.id).put("url", "/api/v1/overtime/attachments/${a.id}").put("mime", a.mime)
        .put("jenis", if (a.mime.startsWith("video/")) "video" else "foto").put("nama", a.name).put("ukuran", a.bytes.size)

    return listOf(
        r("GET", "/api/v1/people") { x -> ok().put("items", JSONArray(w.people.filter { it.of(x.org) })).reply() },
        r("POST", "/api/v1/people/save") { x ->
            val b = x.body
            val name = b.optString("name").trim()
            val joined = day(b.optString("join_date"))
            if (name.isEmpty() || joined == null || b.optString("gender") !in setOf("L", "P") || b.optString("status") !in setOf("active", "inactive")) return@r invalid()
            val p = row(w.people, x.org, b) ?: return@r missing()
            p.put("name", name).put("join_date", joined).put("gender", b.getString("gender")).put("status", b.getString("status"))
            listOf("email", "phone", "department", "position").forEach { p.put(it, b.optString(it).trim()) }
            p.put("employee_no", b.optString("employee_no").trim().ifEmpty { "K-${p.getLong("id")}" })
            ok().put("id", p.getLong("id")).reply()
        },
        r("GET", "/api/v1/schedule/shifts") { x -> ok().put("items", JSONArray(w.shifts.filter { it.of(x.org) })).reply() },
        r("POST", "/api/v1/schedule/shifts/save") { x ->
            val b = x.body
            val name = b.optString("name").trim()
            val start = time(b.optString("start_time")); val end = time(b.optString("end_time"))
            if (name.isEmpty() || start == null || end == null || b.optInt("break_min", -1) < 0) return@r invalid()
            val s = row(w.shifts, x.org, b) ?: return@r missing()
            s.put("name", name).put("code", b.optString("code").trim()).put("start_time", start).put("end_time", end)
                .put("break_min", b.getInt("break_min")).put("overnight", b.optBoolean("overnight")).put("active", b.optBoolean("active"))
            listOf("color", "tolerance").filter(b::has).forEach { s.put(it, b.get(it)) }
            ok().put("id", s.getLong("id")).reply()
        },
        r("GET", "/api/v1/schedule/board") { x ->
            val monday = runCatching { LocalDate.parse(x.query("monday")) }.getOrNull()?.takeIf { it.dayOfWeek == DayOfWeek.MONDAY } ?: return@r invalid()
            val people = active(x.org).map { p -> JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
                .put("employee_no", p.getString("employee_no")).put("department", p.optString("department")) }
            ok().put("days", JSONArray((0L..6L).map { monday.plusDays(it).toString() })).put("employees", JSONArray(people))
                .put("shifts", JSONArray(w.shifts.filter { it.of(x.org) })).reply()
        },
        r("POST", "/api/v1/schedule/assign") { x ->
            val b = x.body
            val p = person(x.org, b.optLong("employee_id")) ?: return@r invalid("Karyawan tidak ditemukan.")
            val date = day(b.optString("date")) ?: return@r invalid()
            val kind = b.optString("kind").takeIf { it in setOf("shift", "off", "leave") } ?: return@r invalid()
            val s = if (kind != "shift") null else shift(x.org, b.optLong("shift_id"))?.takeIf { it.optBoolean("active") } ?: return@r invalid("Pilih shift aktif.")
            w.assignments.removeAll { it.at(p.getLong("id"), date) }
            w.assignments += JSONObject().put("employee_id", p.getLong("id")).put("date", date).put("kind", kind)
                .put("shift_id", s?.getLong("id") ?: JSONObject.NULL).put("publish", b.optBoolean("publish"))
            ok().reply()
        },
        r("POST", "/api/v1/schedule/duty") { x ->
            val b = x.body
            val p = person(x.org, b.optLong("employee_id")) ?: return@r invalid("Karyawan tidak ditemukan.")
            val date = day(b.optString("date")) ?: return@r invalid()
            val mode = b.optString("duty_mode")
            if (mode !in setOf("office", "field", "free") || (mode == "field" && listOf("duty_lat", "duty_lng", "duty_radius_m").any { b.opt(it) !is Number })) return@r invalid()
            w.duties.removeAll { it.at(p.getLong("id"), date) }
            w.duties += JSONObject(b.toString()).put("date", date)
            ok().reply()
        },
        r("GET", "/api/v1/attendance/board") { x ->
            val date = day(x.query("date")) ?: return@r invalid()
            val rows = active(x.org).map { p ->
                val id = p.getLong("id")
                val worked = w.attendance.firstOrNull { it.at(id, date) }
                val plan = w.assignments.firstOrNull { it.at(id, date) }
                val leave = w.leaves.any { it.getLong("employee_id") == id && it.getString("start_date") <= date && date <= it.getString("end_date") }
                val status = when {
                    worked != null -> if (worked.getBoolean("late")) "Terlambat" else "Hadir"
                    leave -> "Cuti diajukan"
                    else -> mapOf("off" to "Libur", "leave" to "Cuti")[plan?.getString("kind")] ?: "Belum hadir"
                }
                JSONObject().put("employee_id", id).put("name", p.getString("name")).put("employee_no", p.getString("employee_no"))
                    .put("department", p.optString("department")).put("status", status)
                    .put("schedule", mapOf("shift" to "Kerja", "off" to "Libur", "leave" to "Cuti")[plan?.getString("kind")])
                    .put("shift_name", plan?.optLong("shift_id")?.let { shift(x.org, it) }?.getString("name"))
                    .put("in", worked?.opt("in")).put("out", worked?.opt("out"))
            }
            ok().put("date", date).put("rows", JSONArray(rows)).reply()
        },
        r("GET", "/api/v1/attendance/recap") { x ->
            val from = day(x.query("from")); val to = day(x.query("to"))
            if (from == null || to == null || to < from) return@r invalid()
            val today = today(x.org).toString()
            val rows = active(x.org).map { p ->
                val id = p.getLong("id")
                val days = w.attendance.filter { it.getLong("employee_id") == id && it.getString("date") in from..to }
                val worked = days.map { it.getString("date") }.toSet()
                val planned = w.assignments.filter { it.getLong("employee_id") == id && it.getString("kind") == "shift" && it.getString("date") in from..to }
                    .map { it.getString("date") }.toSet()
                JSONObject().put("id", id).put("name", p.getString("name")).put("hadir", days.count { !it.getBoolean("late") })
                    .put("telat", days.count { it.getBoolean("late") }).put("tidak_hadir", planned.count { it <= today && it !in worked })
                    .put("hari_kerja", (planned + worked).size)
            }
            ok().put("rows", JSONArray(rows)).reply()
        },
        r("GET", "/api/v1/finance/summary") { x ->
            fun sum(kind: String) = w.finance.filter { it.of(x.org) && it.getString("kind") == kind }.sumOf { it.getLong("amount") }
            ok().put("income", sum("income")).put("expense", sum("expense")).put("mutasi", sum("mutasi")).put("net", sum("income") - sum("expense")).reply()
        },
        r("GET", "/api/v1/leave/types") { x -> ok().put("items", JSONArray(w.leaveTypes.filter { it.of(x.org) })).reply() },
        r("POST", "/api/v1/leave") { x ->
            val b = x.body
            val employee = x.employee ?: return@r fail(403, "NO_EMPLOYEE", "Akun belum tertaut ke data karyawan.")
            val type = w.leaveTypes.firstOrNull { it.of(x.org) && it.getString("key") == b.optString("type_key") && it.getBoolean("active") }
                ?: return@r invalid("Jenis cuti tidak tersedia.")
            if (type.getBoolean("requires_evidence")) return@r invalid("Jenis cuti ini memerlukan lampiran.")
            val start = day(b.optString("start_date")); val end = day(b.optString("end_date"))
            if (start == null || end == null || end < start || b.optString("reason").isBlank()) return@r invalid("Periksa rentang tanggal dan isi alasan.")
            val leave = JSONObject().put("id", w.next()).put("employee_id", employee).put("type_key", type.getString("key"))
                .put("start_date", start).put("end_date", end).put("reason", b.getString("reason").trim()).put("status", "pending")
            w.leaves += leave
            ok().put("id", leave.getLong("id")).reply()
        },
        r("GET", "/api/v1/overtime") { x ->
            ok().put("items", JSONArray(w.overtime.filter { it.of(x.org) && it.getLong("user_id") == x.user }.reversed())).reply()
        },
        r("POST", "/api/v1/overtime") { x ->
            val key = "${x.user}:${x.request.getHeader("Idempotency-Key")}"
            w.sent[key]?.let { return@r it.reply() }
            val b = x.body
            val date = day(b.optString("work_date")); val start = time(b.optString("start_time")); val end = time(b.optString("end_time"))
            if (date == null || start == null || end == null || b.optString("reason").isBlank()) return@r invalid()
            val ids = b.optJSONArray("lampiran") ?: JSONArray()
            val files = (0 until ids.length()).map { i ->
                w.attachments.firstOrNull { it.id == ids.optLong(i) && it.user == x.user && it.draft == b.optString("draft_key") && !it.used }
                    ?: return@r invalid("Lampiran tidak ditemukan pada draf ini.")
            }
            files.forEach { it.used = true }
            val row = JSONObject().put("id", w.next()).put("org_id", x.org).put("user_id", x.user).put("work_date", date).put("start_time", start)
                .put("end_time", end).put("reason", b.getString("reason").trim()).put("status", "pending_supervisor").put("lampiran", JSONArray(files.map(::ref)))
            w.overtime += row
            ok().put("id", row.getLong("id")).also { w.sent[key] = it }.reply()
        },
        r("GET", "/api/v1/overtime/attachments/policy") { _ -> JSONObject(w.overtimePolicy.toString()).put("ok", true).reply() },
        r("POST", "/api/v1/overtime/attachments") { x ->
            val key = x.request.getHeader("Idempotency-Key") ?: return@r invalid()
            w.attachments.firstOrNull { it.user == x.user && it.key == key }?.let { return@r ok().put("berkas", ref(it)).reply() }
            val boundary = x.request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return@r invalid()
            val fields = HashMap<String, Pair<String, ByteArray>>()
            MultipartReader(x.request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val field = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    val file = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    fields[field] = ((file ?: "") + "\n" + part.headers["Content-Type"].orEmpty()) to part.body.readByteArray()
                }
            }
            val draft = fields["draft_key"]?.second?.decodeToString().orEmpty()
            val (head, bytes) = fields["berkas"] ?: return@r invalid()
            val (name, mime) = head.split("\n")
            val policy = w.overtimePolicy
            val allowed = policy.getJSONArray("allowed_mime").let { a -> (0 until a.length()).map(a::getString) }
            if (draft.isBlank() || name.isBlank() || bytes.isEmpty() || mime !in allowed) return@r invalid("Format lampiran tidak diizinkan.")
            if (bytes.size > policy.getLong(if (mime.startsWith("video/")) "max_video_bytes" else "max_photo_bytes")) return@r fail(413, "TOO_LARGE", "Lampiran terlalu besar.")
            val a = Workforce.Attachment(w.next(), x.user, key, draft, name, mime, bytes)
            w.attachments += a
            ok().put("berkas", ref(a)).reply()
        },
        r("GET", "/api/v1/overtime/attachments/([0-9]+)") { x ->
            val a = w.attachments.firstOrNull { it.id == x.match.groupValues[1].toLong() && it.user == x.user } ?: return@r missing()
            MockResponse().setHeader("Content-Type", a.mime).setBody(Buffer().write(a.bytes))
        },
        r("DELETE", "/api/v1/overtime/attachments/([0-9]+)") { x ->
            val a = w.attachments.firstOrNull { it.id == x.match.groupValues[1].toLong() && it.user == x.user } ?: return@r missing()
            if (a.used) return@r fail(409, "CONFLICT", "Lampiran sudah dipakai pengajuan.")
            w.attachments -= a
            ok().reply()
        },
    )
}
