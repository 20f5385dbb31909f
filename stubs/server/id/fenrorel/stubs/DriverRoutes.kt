// Stand-in for the backend's driver service (trips, receipt photos with their reading and cancel, incident reports,
// their photos) and the team's live locations (map config with a tile template on this server, latest points, trails,
// the realtime ticket and a socket that pushes lokasi events). Data comes from seed.json's "driver" and "locations";
// the team is the tasks' employees, and each task location ping adds a point and pushes an event.
package id.fenrorel.stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** What the server holds for drivers and team locations. */
class DriverStore(driver: JSONObject, locations: JSONObject) {
    val accounts: JSONObject = driver.getJSONObject("accounts")
    /** One row per sent receipt photo; its receipts appear once the server has read it. */
    val receipts = CopyOnWriteArrayList<JSONObject>()
    val incidents = CopyOnWriteArrayList<JSONObject>()
    /** Photo bytes by id, with the user who sent them. */
    val images = ConcurrentHashMap<Long, Pair<Long, ByteArray>>()
    val nextId = AtomicLong(700)
    val config: JSONObject = locations.getJSONObject("config")
    /** Seeded points happen seconds before the start, but not before the phone's midnight, so they fall on today's trail. */
    val points = Instant.now().let { now ->
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        locations.getJSONArray("points").map {
            JSONObject().put("employee_id", it.getLong("employee_id")).put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng"))
                .put("received_at", maxOf(now.minusSeconds(it.getLong("seconds_ago")), midnight).toString())
        }
    }
    val tickets = ConcurrentHashMap<String, Long>()
    val sockets = CopyOnWriteArrayList<Pair<Long, WebSocket>>()
    val cursor = AtomicLong()
}

private val driverStores = WeakHashMap<StandInServer, DriverStore>()
val StandInServer.driver: DriverStore get() = synchronized(driverStores) { driverStores.getOrPut(this) { DriverStore(seed.getJSONObject("driver"), seed.getJSONObject("locations")) } }

/** The "driver" object of /api/v1/me and /api/v1/driver/me for a session's user. */
fun StandInServer.driverFlags(s: StandInServer.Session): JSONObject =
    driver.accounts.optJSONObject(s.user.username)?.let { JSONObject(it.toString()) } ?: JSONObject().put("enabled", false)

/** Tells the company's open sockets that an employee's location changed. */
fun StandInServer.pushLokasi(company: Long, employee: Long) {
    val event = JSONObject().put("id", driver.cursor.incrementAndGet().toString()).put("company_id", company).put("schema_version", 1)
        .put("topic", "lokasi").put("event", "titik").put("at", Instant.now().toString()).put("data", JSONObject().put("employee_id", employee))
    driver.sockets.filter { it.first == company }.forEach { it.second.send(event.toString()) }
}

fun StandInServer.driverRoutes(): List<StandInServer.Route> {
    val d = driver
    val random = SecureRandom()
    fun user(x: StandInServer.Exchange) = x.session!!.user.id
    fun employee(x: StandInServer.Exchange) = x.session!!.let { s -> s.user.memberships.first { it.company == s.company.id }.employeeId ?: 0 }
    fun within(x: StandInServer.Exchange, days: Long, at: String) = Instant.parse(at) >= Instant.now().minus(x.query("days")?.toLongOrNull() ?: days, ChronoUnit.DAYS)
    fun photos(body: JSONObject, x: StandInServer.Exchange): List<Long> = body.optJSONArray("photos_base64")?.let { a ->
        (0 until a.length()).map { i -> d.nextId.incrementAndGet().also { d.images[it] = user(x) to Base64.getDecoder().decode(a.getString(i).substringAfter("base64,")) } }
    }.orEmpty()
    fun url(id: Long) = "/api/v1/driver/photos/$id"
    fun limit(x: StandInServer.Exchange, key: String) = driverFlags(x.session!!).optInt(key)
    /** The stand-in has no reader: it takes the merchant and total from the note sent with the photo. */
    fun read(row: JSONObject) {
        val note = row.getString("note"); val bytes = d.images.getValue(row.getLong("id")).second
        val twin = d.receipts.firstOrNull { it !== row && it.getString("status") == "read" && d.images.getValue(it.getLong("id")).second.contentEquals(bytes) }
        row.put("status", "read").put("status_label", "Terbaca • 1 nota").put("reader_note", if (twin != null) "Foto sama dengan kiriman sebelumnya." else "")
            .put("receipts", JSONArray().put(JSONObject().put("id", row.getLong("id")).put("merchant", note.replace(Regex("\\d+"), "").trim().ifBlank { "Nota tanpa nama" })
                .put("total", Regex("\\d+").findAll(note).lastOrNull()?.value?.toLong() ?: 0).put("category_label", "Operasional").put("task_match_label", "")
                .put("cancelled", false).put("duplicate_of", twin?.getLong("id") ?: JSONObject.NULL)))
    }
    fun sees(x: StandInServer.Exchange) = taskFlags(x.session!!).optBoolean("can_view_locations")
    fun refused() = fail(403, "FORBIDDEN", "Anda tidak dapat melihat lokasi tim.")
    /** An employee's points, oldest first: the seeded ones and the pings of their tasks. */
    fun track(id: Long): List<JSONObject> = (d.points.filter { it.getLong("employee_id") == id } + tasks.pings.filter { it.getLong("employee_id") == id }.map { p ->
        JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")).put("received_at", p.getString("captured_at"))
            .put("task", JSONObject().put("title", tasks.rows.firstOrNull { it.getLong("id") == p.getLong("task_id") }?.getString("title").orEmpty()))
    }).sortedBy { Instant.parse(it.getString("received_at")) }

    return listOf(
        StandInServer.Route("GET", Regex("/api/v1/driver/me"), true) { x -> ok().put("driver", driverFlags(x.session!!)).reply() },
        StandInServer.Route("POST", Regex("/api/v1/driver/tasks"), true) { x ->
            val e = tasks.employees.firstOrNull { it.getLong("id") == employee(x) } ?: return@Route fail(422, "NO_EMPLOYEE", "Akun Anda belum terhubung ke data karyawan.")
            val id = synchronized(tasks) { ++tasks.nextId }
            tasks.rows += JSONObject().put("id", id).put("employee_id", e.getLong("id")).put("employee_name", e.getString("name")).put("company", x.session!!.company.id)
                .put("status", "pending").put("mode", "dua_arah").put("buatan_sendiri", true).put("bisa_ubah_sendiri", true).also { row ->
                    listOf("title", "task_date", "start_time", "end_time", "location_name", "track_location", "lat", "lng").filter(x.body::has).forEach { row.put(it, x.body.get(it)) }
                }
            ok().put("id", id).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/driver/receipts"), true) { x ->
            val count = x.body.optJSONArray("photos_base64")?.length() ?: 0
            if (count !in 1..limit(x, "max_receipt_photos")) return@Route fail(422, "VALIDATION_FAILED", "Jumlah foto nota tidak sesuai.")
            photos(x.body, x).forEach { id ->
                d.receipts += JSONObject().put("id", id).put("user", user(x)).put("status", "pending").put("status_label", "Sedang dibaca").put("sent_at", Instant.now().toString())
                    .put("note", x.body.optString("note")).put("reader_note", "").put("image_api_url", url(id)).put("receipts", JSONArray())
            }
            ok().put("message", "$count foto nota diterima dan segera dibaca.").reply()
        },
        // A photo is read after the first list that shows it waiting, so the app polls once before it sees the receipts.
        StandInServer.Route("GET", Regex("/api/v1/driver/receipts"), true) { x ->
            val mine = d.receipts.filter { it.getLong("user") == user(x) && within(x, 3, it.getString("sent_at")) }
            ok().put("items", JSONArray(mine.reversed())).reply().also { mine.filter { it.getString("status") == "pending" }.forEach(::read) }
        },
        StandInServer.Route("POST", Regex("/api/v1/driver/receipts/cancel"), true) { x ->
            val receipt = d.receipts.filter { it.getLong("user") == user(x) }.flatMap { it.getJSONArray("receipts").map { r -> r } }.firstOrNull { it.getLong("id") == x.body.getLong("receipt_id") }
                ?: return@Route fail(404, "NOT_FOUND", "Nota tidak ditemukan")
            receipt.put("cancelled", x.body.getBoolean("cancel")).put("cancel_reason", x.body.optString("reason")); ok().reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/driver/incidents"), true) { x ->
            val b = x.body
            val level = driverFlags(x.session!!).optJSONArray("incident_levels")?.map { it }?.firstOrNull { it.getString("key") == b.optString("level") }
                ?: return@Route fail(422, "VALIDATION_FAILED", "Pilih tingkat kerusakan.")
            if ((b.optJSONArray("photos_base64")?.length() ?: 0) > limit(x, "max_incident_photos")) return@Route fail(422, "VALIDATION_FAILED", "Terlalu banyak foto.")
            val goOn = b.getInt("can_continue") == 1
            // A driver who cannot go on has today's unfinished tasks cancelled.
            val today = LocalDate.now(ZoneId.of(x.session!!.company.timezone)).toString()
            val cancelled = if (goOn) emptyList() else tasks.rows.filter { it.getLong("employee_id") == employee(x) && it.optString("task_date") == today && it.getString("status") in setOf("pending", "seen", "in_progress") }
            cancelled.forEach { it.put("status", "cancelled") }
            d.incidents += JSONObject().put("user", user(x)).put("level", level.getString("key")).put("level_label", level.getString("label")).put("created_at", Instant.now().toString())
                .put("note", b.optString("note")).put("can_continue", goOn).put("lat", b.opt("lat")).put("lng", b.opt("lng")).put("accuracy", b.opt("accuracy"))
                .put("photos", JSONArray(photos(b, x).map { JSONObject().put("image_api_url", url(it)) }))
            ok().put("message", "Laporan kejadian diterima.").put("cancelled_tasks", JSONArray(cancelled.map { it.getLong("id") })).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/driver/incidents"), true) { x ->
            ok().put("items", JSONArray(d.incidents.filter { it.getLong("user") == user(x) && within(x, 30, it.getString("created_at")) }.reversed())).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/driver/photos/(\\d+)"), true) { x ->
            val photo = d.images[x.match.groupValues[1].toLong()]?.takeIf { it.first == user(x) } ?: return@Route fail(404, "NOT_FOUND", "Foto tidak ditemukan")
            MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(photo.second))
        },
        StandInServer.Route("GET", Regex("/api/v1/locations/config"), true) { x ->
            if (!sees(x)) return@Route refused()
            val config = JSONObject(d.config.toString())
            config.getJSONObject("tiles").put("url", "$baseUrl/{z}/{x}/{y}.png")
            ok().put("config", config).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/locations/latest"), true) { x ->
            if (!sees(x)) return@Route refused()
            val items = tasks.employees.filter { it.getLong("company") == x.session!!.company.id }.map { e ->
                val point = track(e.getLong("id")).lastOrNull(); val state = if (point == null) "none" else "live"
                JSONObject().put("employee", JSONObject().put("id", e.getLong("id")).put("name", e.getString("name")).put("department", e.getString("department")))
                    .put("state", state).put("state_label", d.config.getJSONObject("states").optString(state)).put("point", point ?: JSONObject.NULL)
            }
            ok().put("generated_at", Instant.now().toString()).put("ws", JSONObject().put("cursor", d.cursor.get().toString()))
                .put("items", JSONArray(items)).put("next_cursor", JSONObject.NULL).reply()
        },
        // The date is the phone's day, which the app sends; the stand-in runs with the phone's clock and zone.
        StandInServer.Route("GET", Regex("/api/v1/locations/(\\d+)/trail"), true) { x ->
            if (!sees(x)) return@Route refused()
            val day = LocalDate.parse(x.query("date"))
            ok().put("points", JSONArray(track(x.match.groupValues[1].toLong()).filter { Instant.parse(it.getString("received_at")).atZone(ZoneId.systemDefault()).toLocalDate() == day })).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/ws/ticket"), true) { x ->
            // The team map asks as "… locations" and gets the lokasi socket; every other client gets the chat socket.
            if (!x.body.optString("device").endsWith("locations")) return@Route chatTicket(x)
            val ticket = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            d.tickets[ticket] = x.session!!.company.id
            ok().put("schema_version", 1).put("url", baseUrl.replace("https://", "wss://") + "/ws/lokasi").put("ticket", ticket).put("expires_in", 60).reply()
        },
        StandInServer.Route("GET", Regex("/ws/lokasi"), false) { x ->
            val company = x.query("ticket")?.let(d.tickets::remove) ?: return@Route fail(401, "UNAUTHORIZED", "Tiket tidak berlaku.")
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { d.sockets += company to webSocket }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { d.sockets.removeIf { it.second === webSocket }; webSocket.close(1000, null) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { d.sockets.removeIf { it.second === webSocket } }
            })
        },
    )
}
