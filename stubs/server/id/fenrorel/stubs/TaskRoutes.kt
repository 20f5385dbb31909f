// Stand-in for the backend's tasks: day lists, team board, detail, create with recipients and conflict checks, moves,
// reports with photos, review, copy day, templates, own tasks and task location pings; plus plain map tiles for the
// task map's fixed tile host. Data comes from seed.json's "tasks"; task days count from today in the company's zone.
package id.fenrorel.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.WeakHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** What the server holds for tasks: one row per task and assignee, templates and location pings. */
class TaskStore(seed: JSONObject) {
    val access: JSONObject = seed.getJSONObject("access")
    val employees = seed.getJSONArray("employees").map { it }
    val offices: JSONArray = seed.getJSONArray("offices")
    val rows = mutableListOf<JSONObject>()
    val photos = mutableMapOf<Pair<Long, Long>, List<ByteArray>>()
    val templates = mutableListOf<JSONObject>()
    val pings = mutableListOf<JSONObject>()
    var nextId = 500L
    val seeded = seed.getJSONArray("tasks").map { it }.toMutableList()
}

private val stores = WeakHashMap<StandInServer, TaskStore>()
val StandInServer.tasks: TaskStore get() = synchronized(stores) { stores.getOrPut(this) { TaskStore(seed.getJSONObject("tasks")) } }

/** The "tasks" flags of /api/v1/me for a session's user. */
fun StandInServer.taskFlags(s: StandInServer.Session): JSONObject =
    tasks.access.optJSONObject(s.user.username)?.let { JSONObject(it.toString()) } ?: JSONObject().put("enabled", false)

/** The task map's fixed tile host, which runs map to this server. */
const val TILE_HOST = "tile.openstreetmap.org"

fun StandInServer.taskRoutes(): List<StandInServer.Route> {
    val t = tasks
    val active = setOf("pending", "seen", "in_progress")
    fun employee(x: StandInServer.Exchange): Long = x.session!!.let { s -> s.user.memberships.first { it.company == s.company.id }.employeeId ?: 0 }
    fun company(x: StandInServer.Exchange) = x.session!!.company.id
    fun today(x: StandInServer.Exchange) = LocalDate.now(ZoneId.of(x.session!!.company.timezone))
    fun person(id: Long) = t.employees.firstOrNull { it.getLong("id") == id }
    fun id(x: StandInServer.Exchange) = x.match.groupValues[1].toLong()
    fun shown(r: JSONObject) = r.getString("status") !in setOf("cancelled", "closed")
    fun rowsOf(x: StandInServer.Exchange) = synchronized(t) {
        if (t.seeded.isNotEmpty()) {
            t.seeded.forEach { s ->
                val e = person(s.getLong("employee_id"))!!
                t.rows += JSONObject(s.toString()).put("task_date", LocalDate.now(ZoneId.of(x.session!!.company.timezone)).plusDays(s.getLong("day")).toString())
                    .put("employee_name", e.getString("name")).put("company", e.getLong("company")).also { it.remove("day") }
            }
            t.seeded.clear()
        }
        t.rows.filter { it.getLong("company") == company(x) }
    }
    fun mine(x: StandInServer.Exchange, id: Long) = rowsOf(x).firstOrNull { it.getLong("id") == id && it.getLong("employee_id") == employee(x) }
    fun recipients(x: StandInServer.Exchange, scope: JSONObject): List<JSONObject> {
        val values = scope.optJSONArray("values")?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()
        return t.employees.filter { it.getLong("company") == company(x) }.filter { e ->
            when (scope.getString("type")) {
                "employees" -> e.getLong("id").toString() in values
                "department" -> e.getString("department") in values
                "position" -> e.getString("position") in values
                "office" -> e.getLong("office").toString() in values
                else -> true
            }
        }
    }
    fun minutes(v: Any?) = (v as? String)?.takeIf { it.isNotBlank() }?.let { LocalTime.parse(it).toSecondOfDay() / 60 }
    fun conflicts(x: StandInServer.Exchange, people: List<Long>, date: String, start: Any?, end: Any?, except: Long? = null): JSONArray {
        val s = minutes(start); val e = minutes(end)
        return JSONArray(people.mapNotNull { who ->
            val clash = rowsOf(x).filter { r ->
                val rs = minutes(r.opt("start_time")); val re = minutes(r.opt("end_time"))
                r.getLong("employee_id") == who && r.getString("task_date") == date && r.getString("status") in active && r.getLong("id") != except &&
                    s != null && e != null && rs != null && re != null && rs < e && s < re
            }
            if (clash.isEmpty()) null else JSONObject().put("employee_id", who).put("name", person(who)!!.getString("name")).put("level", "bentrok")
                .put("tasks", JSONArray(clash.map { JSONObject().put("id", it.getLong("id")).put("title", it.getString("title")).put("start_time", it.get("start_time")).put("end_time", it.get("end_time")) }))
        })
    }
    fun conflict(found: JSONArray) = JSONObject().put("ok", false).put("error_code", "TASK_CONFLICT").put("error", "Jadwal penerima bentrok.").put("conflicts", found).reply(409)
    fun taskReply(row: JSONObject) = ok().put("task", row).reply()
    fun update(x: StandInServer.Exchange, from: Set<String>, to: String): MockResponse {
        val row = mine(x, id(x)) ?: return fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
        if (row.getString("status") !in from) return fail(422, "VALIDATION_FAILED", "Status tugas tidak sesuai.")
        return taskReply(row.put("status", to))
    }
    fun review(x: StandInServer.Exchange, to: String): MockResponse {
        val row = rowsOf(x).firstOrNull { it.getLong("id") == id(x) && it.getLong("employee_id") == x.body.getLong("employee_id") }
            ?: return fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
        if (row.getString("status") != "done") return fail(422, "VALIDATION_FAILED", "Laporan belum masuk.")
        return taskReply(row.put("status", to))
    }
    fun fields(row: JSONObject, body: JSONObject, keys: List<String>) = keys.filter(body::has).forEach { row.put(it, body.get(it)) }
    /** The day's attendance of the session's user from the checks the attendance routes hold, each side against the shift. */
    fun attended(x: StandInServer.Exchange, date: String): JSONObject? {
        val checks = attendance.checks.filter { it.getLong("user") == x.session!!.user.id && it.getString("work_date") == date }.associateBy { it.getString("type") }
        if (checks.isEmpty()) return null
        return JSONObject().put("date", date).put("employee_id", employee(x)).put("day_type", "work").apply {
            checks.forEach { (type, c) ->
                val at = Instant.parse(c.getString("at_utc")).atZone(ZoneId.of(x.session!!.company.timezone)).toLocalTime().truncatedTo(ChronoUnit.MINUTES)
                val shift = LocalTime.parse(attendance.shift.getString(if (type == "in") "start_time" else "end_time"))
                val status = if (type == "in") (if (at > shift) "late" else "on_time") else if (at < shift) "early" else "on_time"
                put(if (type == "in") "start" else "end", "$at").put(if (type == "in") "check_in" else "check_out", JSONObject().put("status", status)
                    .put("label", mapOf("on_time" to "Tepat waktu", "late" to "Terlambat", "early" to "Pulang cepat")[status]))
            }
        }
    }
    val editable = listOf("title", "notes", "task_date", "start_time", "end_time", "priority", "mode", "require_photo", "location_name", "track_location")
    // Every tile request gets this same 256 by 256 PNG of one fixed colour, whatever zoom, x and y
    // are in its path, unlike tile.openstreetmap.org, which serves a different rendered map image
    // for each tile.
    val tile = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 256) for (y in 0 until 256) setRGB(x, y, 0xE8EEF0) }, "png", it) }.toByteArray()

    return listOf(
        StandInServer.Route("GET", Regex("/(\\d+)/(\\d+)/(\\d+)\\.png"), false) { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(tile)) },
        StandInServer.Route("GET", Regex("/api/v1/tasks"), true) { x ->
            val date = x.query("date") ?: today(x).toString()
            ok().put("tasks", JSONArray(rowsOf(x).filter { it.getLong("employee_id") == employee(x) && it.getString("task_date") == date && shown(it) })).put("attendance", JSONArray(listOfNotNull(attended(x, date)))).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/team"), true) { x ->
            val date = x.query("date") ?: today(x).toString()
            ok().put("tasks", JSONArray(rowsOf(x).filter { it.getString("task_date") == date && shown(it) }))
                .put("people", JSONArray(t.employees.filter { it.getLong("company") == company(x) })).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/calendar"), true) { x ->
            val month = x.query("month").orEmpty()
            val days = rowsOf(x).filter { it.getString("task_date").startsWith(month) && shown(it) }.groupBy { it.getString("task_date") }
            ok().put("days", JSONArray(days.toSortedMap().map { (d, r) -> JSONObject().put("date", d).put("count", r.size).put("done", r.count { it.getString("status") in setOf("done", "confirmed") }) })).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/targets"), true) { x ->
            val people = t.employees.filter { it.getLong("company") == company(x) }
            ok().put("employees", JSONArray(people)).put("offices", t.offices)
                .put("departments", JSONArray(people.map { it.getString("department") }.distinct())).put("positions", JSONArray(people.map { it.getString("position") }.distinct())).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/similar"), true) { x ->
            val title = x.query("title").orEmpty().trim()
            val found = rowsOf(x).lastOrNull { title.length >= 3 && it.getString("title").contains(title, ignoreCase = true) }
            ok().put("similar", found?.let { f -> JSONObject().apply { (editable - "task_date").forEach { k -> if (f.has(k)) put(k, f.get(k)) } } } ?: JSONObject.NULL).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/preview-targets"), true) { x ->
            val found = recipients(x, x.body.getJSONObject("scope"))
            ok().put("count", found.size).put("employees", JSONArray(found.map { JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")).put("department", it.getString("department")) })).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/conflicts"), true) { x ->
            val b = x.body
            ok().put("conflicts", conflicts(x, recipients(x, b.getJSONObject("scope")).map { it.getLong("id") }, b.getString("task_date"), b.opt("start_time"), b.opt("end_time"))).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks"), true) { x ->
            val b = x.body
            val people = recipients(x, b.getJSONObject("scope"))
            if (b.getString("title").isBlank() || people.isEmpty()) return@Route fail(422, "VALIDATION_FAILED", "Judul dan penerima wajib diisi.")
            val found = conflicts(x, people.map { it.getLong("id") }, b.getString("task_date"), b.opt("start_time"), b.opt("end_time"))
            if (found.length() > 0 && b.opt("force") != true) return@Route conflict(found)
            val id = synchronized(t) { ++t.nextId }
            people.forEach { e ->
                t.rows += JSONObject().put("id", id).put("employee_id", e.getLong("id")).put("employee_name", e.getString("name")).put("company", company(x))
                    .put("status", "pending").put("mode", "dua_arah").put("buatan_sendiri", false).also { fields(it, b, editable) }
            }
            ok().put("id", id).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/templates"), true) { ok().put("templates", JSONArray(t.templates)).reply() },
        StandInServer.Route("POST", Regex("/api/v1/tasks/templates"), true) { x ->
            val id = synchronized(t) { ++t.nextId }
            t.templates += JSONObject().put("id", id).put("name", x.body.getString("name")).put("payload", x.body.getJSONObject("payload"))
            ok().put("id", id).reply()
        },
        StandInServer.Route("DELETE", Regex("/api/v1/tasks/templates/(\\d+)"), true) { x -> t.templates.removeAll { it.getLong("id") == id(x) }; ok().reply() },
        StandInServer.Route("POST", Regex("/api/v1/tasks/copy-day"), true) { x ->
            val from = x.body.getString("from"); val to = x.body.getString("to")
            val copied = rowsOf(x).filter { it.getString("task_date") == from && it.getString("status") in active }.groupBy { it.getLong("id") }
            copied.values.forEach { group -> val id = synchronized(t) { ++t.nextId }; group.forEach { t.rows += JSONObject(it.toString()).put("id", id).put("task_date", to).put("status", "pending") } }
            ok().put("copied", copied.size).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/performance"), true) { x ->
            val date = x.query("date") ?: today(x).toString()
            ok().put("items", JSONArray(rowsOf(x).filter { it.getString("task_date") == date && shown(it) }.groupBy { it.getLong("employee_id") }.map { (who, r) ->
                JSONObject().put("employee_id", who).put("name", person(who)!!.getString("name")).put("total", r.size)
                    .put("done", r.count { it.getString("status") in setOf("done", "confirmed") }).put("confirmed", r.count { it.getString("status") == "confirmed" })
            })).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/(\\d+)"), true) { x ->
            val rows = rowsOf(x).filter { it.getLong("id") == id(x) && shown(it) }
            val own = rows.firstOrNull { it.getLong("employee_id") == employee(x) }
            if (rows.isEmpty()) return@Route fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
            val manager = t.access.optJSONObject(x.session!!.user.username)?.optBoolean("can_manage") == true
            ok().put("task", rows[0]).put("mine", own ?: JSONObject.NULL).put("assignees", JSONArray(if (manager) rows else emptyList())).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/tasks/(\\d+)/track"), true) { x -> ok().put("points", JSONArray(t.pings.filter { it.getLong("task_id") == id(x) })).reply() },
        StandInServer.Route("GET", Regex("/api/v1/tasks/(\\d+)/photo/(\\d+)"), true) { x ->
            val photo = t.photos.entries.firstOrNull { it.key.first == id(x) }?.value?.getOrNull(x.match.groupValues[2].toInt() - 1)
                ?: return@Route fail(404, "NOT_FOUND", "Foto tidak ditemukan")
            MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(photo))
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/seen"), true) { x -> mine(x, id(x))?.let { if (it.getString("status") == "pending") it.put("status", "seen") }; ok().reply() },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/start"), true) { x -> update(x, setOf("pending", "seen", "rejected"), "in_progress") },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/done"), true) { x ->
            val row = mine(x, id(x)) ?: return@Route fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
            val shots = x.body.optJSONArray("photos_base64") ?: JSONArray()
            if (row.optBoolean("require_photo") && shots.length() == 0) return@Route fail(422, "VALIDATION_FAILED", "Foto wajib dilampirkan.")
            t.photos[row.getLong("id") to employee(x)] = (0 until shots.length()).map { Base64.getDecoder().decode(shots.getString(it).substringAfter("base64,")) }
            update(x, setOf("in_progress"), "done").also { row.put("photos", shots.length()).put("report_note", x.body.optString("note")) }
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/move"), true) { x ->
            val b = x.body
            // The sent employee's row of the task; on another employee's lane (a reassign) the task's row goes to him.
            val rows = rowsOf(x).filter { it.getLong("id") == id(x) }
            val row = rows.firstOrNull { !b.isNull("employee_id") && it.getLong("employee_id") == b.getLong("employee_id") } ?: rows.firstOrNull()
                ?: return@Route fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
            val who = if (b.isNull("employee_id")) row.getLong("employee_id") else b.getLong("employee_id")
            val found = conflicts(x, listOf(who), row.getString("task_date"), b.get("start_time"), b.get("end_time"), id(x))
            if (found.length() > 0 && b.opt("force") != true) return@Route conflict(found)
            row.put("employee_id", who).put("employee_name", person(who)!!.getString("name")).put("start_time", b.get("start_time")).put("end_time", b.get("end_time"))
            ok().reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/confirm"), true) { x -> review(x, "confirmed") },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/reject"), true) { x -> review(x, "rejected") },
        StandInServer.Route("PATCH", Regex("/api/v1/tasks/(\\d+)"), true) { x ->
            val b = x.body
            val rows = rowsOf(x).filter { it.getLong("id") == id(x) }
            if (rows.isEmpty()) return@Route fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
            if (b.has("status")) { rows.forEach { it.put("status", b.getString("status")) }; return@Route ok().reply() }
            val date = b.optString("task_date", rows[0].getString("task_date"))
            val found = conflicts(x, rows.map { it.getLong("employee_id") }, date, b.opt("start_time"), b.opt("end_time"), id(x))
            if (found.length() > 0 && b.opt("force") != true) return@Route conflict(found)
            rows.forEach { fields(it, b, editable) }
            ok().reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/own"), true) { x ->
            val e = person(employee(x)) ?: return@Route fail(422, "NO_EMPLOYEE", "Akun Anda belum terhubung ke data karyawan.")
            val id = synchronized(t) { ++t.nextId }
            t.rows += JSONObject().put("id", id).put("employee_id", e.getLong("id")).put("employee_name", e.getString("name")).put("company", company(x))
                .put("status", "pending").put("mode", "dua_arah").put("buatan_sendiri", true).put("bisa_ubah_sendiri", true).also { fields(it, x.body, editable) }
            ok().put("id", id).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/own"), true) { x ->
            val row = mine(x, id(x))?.takeIf { it.optBoolean("buatan_sendiri") } ?: return@Route fail(403, "NOT_OWN_TASK", "Tugas ini bukan buatan Anda.")
            fields(row, x.body, editable); taskReply(row)
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/own/cancel"), true) { x ->
            val row = mine(x, id(x))?.takeIf { it.optBoolean("buatan_sendiri") } ?: return@Route fail(403, "NOT_OWN_TASK", "Tugas ini bukan buatan Anda.")
            row.put("status", "cancelled"); ok().put("message", "Tugas dibatalkan.").reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/own-time"), true) { x ->
            val row = mine(x, id(x))?.takeIf { it.optBoolean("buatan_sendiri") } ?: return@Route fail(403, "NOT_OWN_TASK", "Tugas ini bukan buatan Anda.")
            fields(row, x.body, listOf("start_time", "end_time")); taskReply(row)
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/location/start"), true) { x ->
            val row = mine(x, id(x))?.takeIf { it.optBoolean("track_location") && it.getString("status") in active } ?: return@Route fail(410, "GONE", "Pelacakan tidak tersedia.")
            ok().put("tracking", row.getString("status") in active).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/location"), true) { x ->
            val row = mine(x, id(x)) ?: return@Route fail(404, "NOT_FOUND", "Tugas tidak ditemukan")
            if (row.getString("status") !in active) return@Route ok().put("tracking", false).reply()
            t.pings += JSONObject(x.body.toString()).put("task_id", id(x)).put("employee_id", employee(x))
            pushLokasi(company(x), employee(x))
            ok().put("stored", true).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/tasks/(\\d+)/location/stop"), true) { ok().reply() },
    )
}
