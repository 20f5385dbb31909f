// Stand-in for the backend's employee self-service: attendance history, payslips, warning letters, own profile and photo,
// BPJS cards. Data comes from seed.json's "employee"; days, pay periods and letter dates count back from today in the
// company's zone.
package id.fenrorel.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

fun StandInServer.employeeRoutes(): List<StandInServer.Route> {
    val e = seed.getJSONObject("employee")
    val photo = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, 0x0A8494) }, "png", out)
    }.toByteArray()
    /** The BPJS numbers each employee holds; a fill is stored here. */
    val bpjs = e.getJSONArray("bpjs").map { it }.associateBy { it.getLong("employee_id") }

    fun zone(x: StandInServer.Exchange): ZoneId = ZoneId.of(x.session!!.company.timezone)
    fun employee(x: StandInServer.Exchange): Long? = x.session!!.let { s -> s.user.memberships.first { it.company == s.company.id }.employeeId }
    fun own(x: StandInServer.Exchange, key: String) = e.getJSONArray(key).map { it }.filter { it.getLong("employee_id") == employee(x) }
    fun notFound() = fail(404, "NOT_FOUND", "Tidak ditemukan")

    fun days(x: StandInServer.Exchange, from: LocalDate, to: LocalDate) =
        own(x, "attendance").associateBy { LocalDate.now(zone(x)).plusDays(it.getLong("day")) }.filterKeys { it in from..to }
    fun worked(d: JSONObject): Long? =
        if (d.isNull("in") || d.isNull("out")) null else Duration.between(LocalTime.parse(d.getString("in")), LocalTime.parse(d.getString("out"))).seconds
    fun event(date: LocalDate, d: JSONObject, side: String, x: StandInServer.Exchange): Any = if (d.isNull(side)) JSONObject.NULL else
        JSONObject().put("at_utc", date.atTime(LocalTime.parse(d.getString(side))).atZone(zone(x)).toInstant().toString())
            .put("time", d.getString(side)).put("event_id", date.toEpochDay() * 2 + if (side == "in") 1 else 2).put("flag", "normal")
    val shift = e.getJSONObject("shift")
    fun history(x: StandInServer.Exchange): MockResponse {
        val id = employee(x) ?: return notFound()
        val from = LocalDate.parse(x.query("from")); val to = LocalDate.parse(x.query("to"))
        val items = days(x, from, to).map { (date, d) ->
            JSONObject().put("work_date", "$date").put("timezone", zone(x).id)
                .put("schedule", JSONObject().put("kind", "shift").put("shift_name", shift.getString("name")).put("start_time", shift.getString("start"))
                    .put("end_time", shift.getString("end")).put("overnight", false).put("late_tolerance_min", shift.getInt("tolerance")))
                .put("in", event(date, d, "in", x)).put("out", event(date, d, "out", x)).put("complete", !d.isNull("in") && !d.isNull("out"))
                .put("status", d.getString("status")).put("status_label", d.getString("label")).put("late_minutes", d.opt("late_minutes") ?: JSONObject.NULL)
                .put("duration_seconds", worked(d) ?: JSONObject.NULL).put("corrections", JSONArray()).put("has_approved_correction", false)
        }
        return ok().put("employee_id", id).put("from", "$from").put("to", "$to").put("timezone", zone(x).id)
            .put("count", items.size).put("items", JSONArray(items)).reply()
    }
    fun summary(x: StandInServer.Exchange): MockResponse {
        employee(x) ?: return notFound()
        val from = LocalDate.parse(x.query("from")); val to = LocalDate.parse(x.query("to"))
        val rows = days(x, from, to).values
        fun n(status: String) = rows.count { it.getString("status") == status }
        val counts = JSONObject().put("hari", ChronoUnit.DAYS.between(from, to) + 1).put("hadir", rows.count { !it.isNull("in") })
            .put("tepat_waktu", n("ontime")).put("terlambat", n("late")).put("tidak_hadir", n("absent")).put("cuti", n("leave")).put("libur", n("off"))
            .put("belum_pulang", n("no_checkout")).put("menit_terlambat", rows.sumOf { it.optInt("late_minutes") })
            .put("jam_kerja", rows.sumOf { worked(it) ?: 0L } / 3600.0)
        return ok().put("from", "$from").put("to", "$to").put("counts", counts).reply()
    }

    fun slips(x: StandInServer.Exchange) = own(x, "payslips").map { p ->
        val month = YearMonth.now(zone(x)).plusMonths(p.getLong("month"))
        JSONObject().put("id", p.getLong("id")).put("code", p.getString("code")).put("period_from", "${month.atDay(1)}")
            .put("period_to", "${month.atEndOfMonth()}").put("status", p.getString("status")).put("gross", p.getLong("gross"))
            .put("deductions", p.getLong("deductions")).put("net", p.getLong("gross") - p.getLong("deductions"))
            .put("paid_at", if (p.getString("status") == "paid") month.atEndOfMonth().atTime(10, 0).atZone(zone(x)).toOffsetDateTime().toString() else JSONObject.NULL)
    }.sortedByDescending { it.getString("period_from") }

    /** Every letter with its id (stable: the seed's order), then the employee's, newest first. */
    fun letters(x: StandInServer.Exchange): List<JSONObject> {
        val today = LocalDate.now(zone(x)); var id = 700L
        return e.getJSONArray("warnings").map { it }.flatMap { w -> (0 until w.optInt("repeat", 1)).map { i -> w to i } }.map { (w, i) ->
            id++
            val issued = today.minusDays(w.getLong("days_ago") + i); val until = issued.plusDays(w.getLong("valid_days"))
            val status = w.getString("status"); val level = w.getString("level")
            val effective = status in setOf("active", "appealed", "upheld") && !until.isBefore(today)
            JSONObject().put("employee_id", w.getLong("employee_id")).put("id", id).put("number", "${level.uppercase()}-$id").put("level", level)
                .put("level_label", if (level == "teguran") "Teguran" else "SP ${level.last()}").put("status", status)
                .put("status_label", STATUS_LABELS.getValue(status)).put("is_effective", effective).put("reason", w.getString("reason"))
                .put("origin", w.getString("origin")).put("rule_name", w.opt("rule_name")).put("trigger_count", w.opt("trigger_count"))
                .put("issued_at", issued.atTime(9, 0).atZone(zone(x)).toOffsetDateTime().toString()).put("issued_by_name", w.getString("issuer"))
                .put("valid_until", "$until").put("days_remaining", if (effective) ChronoUnit.DAYS.between(today, until) else null)
                .put("closed_at", if (effective) null else "$until").put("evidence", w.opt("evidence"))
        }.filter { it.getLong("employee_id") == employee(x) }.sortedBy { it.getString("issued_at") }.reversed()
    }

    fun wallet(x: StandInServer.Exchange, held: JSONObject): MockResponse {
        val s = x.session!!
        val cards = listOf("kesehatan", "ketenagakerjaan").map { type ->
            val health = type == "kesehatan"
            JSONObject().put("type", type).put("title", if (health) "BPJS Kesehatan" else "BPJS Ketenagakerjaan")
                .put("number_label", if (health) "Nomor kartu" else "Nomor KPJ").put("number", held.opt(type)).put("verified", false)
                .put("editable", held.isNull(type)).put("expected_digits", if (health) 13 else 11).put("name", s.user.name)
                .put("birth_date", held.getString("birth_date")).put("ktp_no", held.getString("ktp_no")).put("company", s.company.name)
        }
        return ok().put("disclaimer", e.getString("bpjs_disclaimer")).put("cards", JSONArray(cards)).reply()
    }

    fun profile(x: StandInServer.Exchange): MockResponse {
        val s = x.session!!
        val held = e.getJSONArray("profiles").map { it }.firstOrNull { it.getLong("user_id") == s.user.id } ?: JSONObject()
        val p = JSONObject().put("user_id", s.user.id).put("company_id", s.company.id).put("employee_id", employee(x) ?: JSONObject.NULL)
            .put("name", s.user.name).put("username", s.user.username).put("initials", s.user.name.split(" ").joinToString("") { it.take(1) })
            .put("photo_available", held.optBoolean("photo")).put("photo_url", if (held.optBoolean("photo")) "/api/v1/me/photo" else JSONObject.NULL)
        held.keys().forEach { if (it != "user_id" && it != "photo") p.put(it, held.get(it)) }
        return ok().put("profile", p).reply()
    }

    return listOf(
        StandInServer.Route("GET", Regex("/api/v1/attendance/history/full"), true, ::history),
        StandInServer.Route("GET", Regex("/api/v1/attendance/history/summary"), true, ::summary),
        StandInServer.Route("GET", Regex("/api/v1/payslips"), true) { x ->
            ok().put("items", JSONArray(slips(x).take(x.query("limit")?.toInt() ?: 60))).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/payslips/(\\d+)"), true) { x ->
            slips(x).firstOrNull { it.getLong("id") == x.match.groupValues[1].toLong() }?.let { ok().put("slip", it).reply() } ?: notFound()
        },
        StandInServer.Route("GET", Regex("/api/v1/sp/active"), true) { x ->
            val items = letters(x).filter { it.getBoolean("is_effective") }.sortedByDescending { LEVELS.indexOf(it.getString("level")) }
            ok().put("server_date", "${LocalDate.now(zone(x))}").put("count", items.size)
                .put("highest_level", items.firstOrNull()?.getString("level") ?: JSONObject.NULL).put("items", JSONArray(items)).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/sp/mine"), true) { x ->
            val id = employee(x) ?: return@Route notFound()
            val all = letters(x); val offset = x.query("offset")?.toInt() ?: 0; val limit = (x.query("limit")?.toInt() ?: 20).coerceAtMost(100)
            val page = all.drop(offset).take(limit)
            ok().put("employee_id", id).put("offset", offset).put("limit", limit).put("total", all.size)
                .put("has_more", offset + page.size < all.size).put("items", JSONArray(page)).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/sp/detail"), true) { x ->
            letters(x).firstOrNull { it.getLong("id").toString() == x.query("id") }?.let { ok().put("sp", it).reply() } ?: notFound()
        },
        StandInServer.Route("GET", Regex("/api/v1/me/profile"), true, ::profile),
        StandInServer.Route("GET", Regex("/api/v1/me/photo"), true) { x ->
            if (e.getJSONArray("profiles").map { it }.none { it.getLong("user_id") == x.session!!.user.id && it.optBoolean("photo") }) notFound()
            else MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(photo))
        },
        StandInServer.Route("GET", Regex("/api/v1/me/bpjs"), true) { x -> employee(x)?.let(bpjs::get)?.let { wallet(x, it) } ?: notFound() },
        StandInServer.Route("POST", Regex("/api/v1/me/bpjs/fill"), true) { x ->
            val held = employee(x)?.let(bpjs::get) ?: return@Route notFound()
            val type = x.body.keys().asSequence().singleOrNull()?.takeIf { it == "kesehatan" || it == "ketenagakerjaan" }
            val number = type?.let { x.body.optString(it) }
            synchronized(held) {
                when {
                    number == null || !number.matches(Regex("[0-9]{8,20}")) -> fail(422, "VALIDATION_FAILED", "Nomor harus terdiri dari 8–20 digit angka.")
                    !held.isNull(type) -> fail(409, "CONFLICT", "Nomor kartu sudah terisi; perubahan melalui HR.")
                    else -> { held.put(type, number); wallet(x, held) }
                }
            }
        },
    )
}

private val LEVELS = listOf("teguran", "sp1", "sp2", "sp3")
private val STATUS_LABELS = mapOf("active" to "Berlaku", "appealed" to "Dalam banding", "upheld" to "Dikuatkan", "revoked" to "Dicabut", "expired" to "Berakhir")
