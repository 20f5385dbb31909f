// Stand-in for the backend's field work: ISP technician visits (/api/v1/teknisi, /api/v1/tiket), FSM "Smart Hand" tickets
// (/api/v1/fsm) and FSM standby presence. Data comes from seed.json's "field"; each ticket keeps its state, and an action out
// of order is refused with the error code the app reads. [field] holds what the server received; [FieldData.cut] makes the
// field routes drop the connection, as a lost network would.
package id.fenrorel.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.WeakHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The field data one server holds. */
class FieldData(seed: JSONObject) {
    private val f = seed.getJSONObject("field")
    val technicians = f.getJSONArray("technicians").let { a -> (0 until a.length()).map(a::getLong).toSet() }
    val isp = f.getJSONObject("isp").getJSONArray("tickets").map { JSONObject(it.toString()) }
    val fsm = f.getJSONObject("fsm").getJSONArray("tickets").map { JSONObject(it.toString()) }
    val sites = f.getJSONObject("fsm").getJSONArray("sites").map { it }.associateBy { it.getLong("id") }
    val checkin: JSONObject = f.getJSONObject("fsm").getJSONObject("checkin")
    val secondFix = f.getJSONObject("isp").getInt("second_fix_seconds")
    /** Photos and evidence files by id; ticket points and presence reports as they came. */
    val files = mutableMapOf<Long, ByteArray>()
    val points = mutableListOf<JSONObject>()
    val presence = mutableListOf<JSONObject>()
    val replies = mutableMapOf<String, String>()
    var nextId = 9000L
    val started: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    @Volatile var cut = false
}

private val fieldData = WeakHashMap<StandInServer, FieldData>()

val StandInServer.field: FieldData get() = synchronized(fieldData) { fieldData.getOrPut(this) { FieldData(seed) } }

private fun code(status: Int, code: String, text: String, extra: JSONObject = JSONObject()): MockResponse =
    extra.put("ok", false).put("code", code).put("kode", code).put("error_code", code).put("error", text).reply(status)

private fun distance(lat: Double, lng: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat); val dLng = Math.toRadians(lng2 - lng)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

fun StandInServer.fieldRoutes(): List<StandInServer.Route> {
    val d = field
    fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun user(x: StandInServer.Exchange) = x.session!!.user
    fun tech(x: StandInServer.Exchange) = user(x).id in d.technicians && x.session!!.company.id == 9L
    fun route(method: String, path: String, handle: (StandInServer.Exchange) -> MockResponse) =
        StandInServer.Route(method, Regex(path), true) { x ->
            synchronized(d) {
                if (d.cut) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                // A repeated Idempotency-Key gets the first answer again.
                else x.request.getHeader("Idempotency-Key")?.let { key -> d.replies[key]?.let { JSONObject(it).reply() } }
                    ?: handle(x).also { r -> x.request.getHeader("Idempotency-Key")?.let { d.replies[it] = r.getBody()!!.clone().readUtf8() } }
            }
        }
    fun image(uri: String): ByteArray? = uri.substringAfter("base64,", "").takeIf { uri.startsWith("data:image/") && it.isNotEmpty() }
        ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }

    // ---- ISP: the technician's visits ----
    val ispSteps = mapOf("dijadwalkan" to listOf("berangkat" to "Berangkat"), "berangkat" to listOf("tiba" to "Tiba di lokasi"),
        "tiba" to listOf("mulai" to "Mulai kerja", "kunjungan-ulang" to "Kunjungan ulang"),
        "dikerjakan" to listOf("cek-jaringan" to "Cek jaringan", "tutup" to "Tutup kunjungan", "kunjungan-ulang" to "Kunjungan ulang"))
    val ispLabels = mapOf("dijadwalkan" to "Dijadwalkan", "berangkat" to "Dalam perjalanan", "tiba" to "Tiba di lokasi",
        "dikerjakan" to "Dikerjakan", "selesai" to "Selesai", "kunjungan_ulang" to "Kunjungan ulang")
    // Visit days count from the phone's today: the date the technician's day list asks for.
    fun visitDate(x: StandInServer.Exchange, t: JSONObject) =
        LocalDate.now().plusDays(t.getJSONObject("visit").getLong("day")).toString()
    fun ispTicket(x: StandInServer.Exchange, t: JSONObject): JSONObject {
        val status = t.getString("status")
        val visit = t.getJSONObject("visit")
        return JSONObject().put("id", t.getLong("id")).put("number", t.getString("number")).put("type", t.getString("type"))
            .put("type_label", t.getString("type_label")).put("priority_label", t.getString("priority_label"))
            .put("title", t.getString("title")).put("complaint", t.getString("complaint")).put("status", status)
            .put("status_label", ispLabels[status]).put("customer", t.getJSONObject("customer"))
            .put("address", t.getJSONObject("customer").getString("address"))
            .put("sla", JSONObject().put("state", if (status == "selesai") "selesai_tepat" else "aman").put("text", "SLA ${t.getInt("sla_hours")} jam"))
            .put("visit", JSONObject().put("task_id", visit.getLong("task_id")).put("date", visitDate(x, t)).put("start", visit.getString("start")).put("end", visit.getString("end")))
            .put("actions", JSONArray(ispSteps[status].orEmpty().map { (key, label) -> JSONObject().put("key", key).put("label", label).put("enabled", true) }))
            .put("checklist", t.getJSONArray("checklist")).put("photos", t.getJSONObject("photos"))
            .put("network_check", JSONObject().put("required", false).put("last", t.optJSONObject("network_last") ?: JSONObject.NULL))
            .put("location", t.getJSONObject("location")).put("mine", t.getLong("technician") == user(x).id).put("tracking", t.optJSONObject("tracking"))
            .put("timeline", t.optJSONArray("timeline") ?: JSONArray()).put("photo_list", t.optJSONArray("photo_list") ?: JSONArray())
    }
    fun ispOwn(x: StandInServer.Exchange) = d.isp.firstOrNull { it.getLong("id") == x.match.groupValues[1].toLong() && it.getLong("technician") == user(x).id }
    fun ispAction(x: StandInServer.Exchange): MockResponse {
        val t = ispOwn(x) ?: return code(404, "NOT_FOUND", "Tiket tidak ditemukan.")
        val action = x.match.groupValues[2]
        val status = t.getString("status")
        if (ispSteps[status].orEmpty().none { it.first == action }) return code(409, "WRONG_STATE", "Tindakan ini tidak sesuai status tiket (${ispLabels[status]}).")
        val body = x.body
        val location = body.optJSONObject("location")
        if (action != "cek-jaringan" && location == null) return code(422, "VALIDATION", "Lokasi wajib dikirim.")
        val photos = body.optJSONArray("photos_base64") ?: JSONArray()
        when (action) {
            "tutup" -> {
                val sent = body.optJSONArray("checklist")?.let { a -> (0 until a.length()).map(a::getString).toSet() }.orEmpty()
                val missing = t.getJSONArray("checklist").map { it.getString("key") }.filter { it !in sent }
                if (missing.isNotEmpty()) return code(422, "VALIDATION", "Daftar periksa belum lengkap.", JSONObject().put("detail", JSONObject().put("missing", JSONArray(missing))))
                val p = t.getJSONObject("photos")
                if (photos.length() !in p.getInt("min")..p.getInt("max")) return code(422, "VALIDATION", "Jumlah foto tidak sesuai.")
            }
            "kunjungan-ulang" -> if (body.optString("reason").trim().length < 5) return code(422, "VALIDATION", "Alasan minimal 5 huruf.")
            "cek-jaringan" -> {
                val rx = t.getDouble("rx_dbm")
                t.put("network_last", JSONObject().put("available", true).put("passed", rx > -27).put("text", if (rx > -27) "Sinyal ONT normal." else "Sinyal ONT lemah.")
                    .put("notes", JSONArray().put("Rx $rx dBm")).put("checked_at", now()))
            }
        }
        for (i in 0 until photos.length()) {
            val id = ++d.nextId
            d.files[id] = Base64.getDecoder().decode(photos.getString(i))
            t.put("photo_list", (t.optJSONArray("photo_list") ?: JSONArray()).put(JSONObject().put("id", id).put("url", "/api/v1/tiket/${t.getLong("id")}/foto/$id").put("at", now())))
        }
        val next = mapOf("berangkat" to "berangkat", "tiba" to "tiba", "mulai" to "dikerjakan", "tutup" to "selesai", "kunjungan-ulang" to "kunjungan_ulang")[action]
        next?.let { t.put("status", it) }
        val label = ispSteps[status]!!.first { it.first == action }.second
        t.put("timeline", (t.optJSONArray("timeline") ?: JSONArray()).put(JSONObject().put("event", label)
            .put("note", body.optString("note", body.optString("reason"))).put("by", user(x).name).put("at", now())))
        return ok().put("ticket", ispTicket(x, t)).reply()
    }

    // ---- FSM: Smart Hand tickets ----
    val active = setOf("assigned", "en_route", "awaiting_verification", "onsite_working", "escalated", "revision_required")
    val work = setOf("onsite_working", "escalated", "revision_required")
    fun due(t: JSONObject) = d.started.plusSeconds(t.getLong("sla_hours") * 3600 - 3600)
    fun row(t: JSONObject): JSONObject {
        val s = d.sites.getValue(t.getLong("site"))
        return JSONObject().put("id", t.getLong("id")).put("ticket_no", t.getString("ticket_no")).put("site_id", s.getLong("id"))
            .put("status", t.getString("status")).put("title", t.getString("title")).put("description_id", t.getString("description_id"))
            .put("category", t.getString("category")).put("severity", t.getString("severity")).put("escalation_level", "")
            .put("bast_reference", t.optJSONObject("bast")?.optString("bast_reference").orEmpty()).put("action_taken_en", t.optString("action_taken_en"))
            .put("created_at", d.started.minusSeconds(3600).toString()).put("arrival_at", t.opt("arrival_at") ?: JSONObject.NULL)
            .put("resolved_at", JSONObject.NULL).put("technician_name", "Rudi Hartono").put("priority_label", t.getString("priority_label"))
            .put("sla_due_at", due(t).toString()).put("sla_remaining_seconds", Instant.now().until(due(t), ChronoUnit.SECONDS))
            .put("priority", t.getString("priority")).put("service_window", t.getString("service_window"))
            .put("site", JSONObject().put("id", s.getLong("id")).put("site_code", s.getString("site_code")).put("store_name", s.getString("store_name"))
                .put("address", s.getString("address")).put("city", s.getString("city")))
    }
    fun kerja(t: JSONObject): JSONObject {
        val k = JSONObject(t.getJSONObject("kerja").toString())
        val items = k.getJSONArray("checklist").map { i -> i.put("selesai", i.optBoolean("selesai")).put("evidence_id", i.opt("evidence_id") ?: JSONObject.NULL).put("catatan", i.optString("catatan")) }
        return k.put("checklist", JSONArray(items)).put("kurang", JSONArray(items.filter { it.optBoolean("wajib") && !it.getBoolean("selesai") }.map { it.getString("label") }))
    }
    fun evidence(t: JSONObject) = t.optJSONArray("evidence")?.map { it }.orEmpty()
    fun bukti(t: JSONObject) = t.optJSONArray("bukti") ?: JSONArray()
    fun detail(t: JSONObject): JSONObject = ok().put("ticket", row(t)).put("site", d.sites.getValue(t.getLong("site")))
        .put("sla", JSONObject().put("sla_status", "on_track").put("pause_state", "running"))
        .put("checkins", t.optJSONArray("checkins") ?: JSONArray()).put("evidence", JSONArray(evidence(t)))
        .put("bast", t.opt("bast") ?: JSONObject.NULL).put("kerja", kerja(t)).put("bukti", bukti(t))
        .put("syarat", t.optJSONObject("syarat") ?: JSONObject().put("ttd_pic_wajib", false).put("bukti_wajib", JSONArray()))
        .put("audit", t.optJSONArray("audit") ?: JSONArray())
    fun fsmOwn(x: StandInServer.Exchange) = d.fsm.firstOrNull { it.getLong("id") == x.match.groupValues[1].toLong() && it.getLong("technician") == user(x).id }
    fun moved(t: JSONObject, action: String, to: String?) {
        to?.let { t.put("status", it) }
        t.put("audit", (t.optJSONArray("audit") ?: JSONArray()).put(JSONObject().put("action", "technician_$action").put("after_status", t.getString("status")).put("metadata", JSONObject())))
    }
    fun fsmAction(x: StandInServer.Exchange): MockResponse {
        if (!tech(x)) return code(403, "FORBIDDEN", "Akses Smart Hand ditolak.")
        val t = fsmOwn(x) ?: return code(404, "NOT_FOUND", "Tiket tidak ditemukan.")
        val action = x.match.groupValues[2]
        val status = t.getString("status")
        val b = x.body
        val allowed = when (action) {
            "depart" -> status == "assigned"; "checkin" -> status == "en_route"; "evidence" -> status in active
            "bast" -> status in work || status == "awaiting_verification"; "bukti" -> status in setOf("onsite_working", "revision_required")
            else -> status in work
        }
        if (!allowed) return code(409, "INVALID_STATE", "Status tiket ${t.getString("status")} tidak menerima aksi $action.")
        val kinds = evidence(t).associate { it.getLong("id") to it.getString("kind") }
        when (action) {
            "depart" -> moved(t, action, "en_route")
            "checkin" -> {
                val s = d.sites.getValue(t.getLong("site"))
                val meters = distance(b.getDouble("latitude"), b.getDouble("longitude"), s.getDouble("latitude"), s.getDouble("longitude"))
                when {
                    b.optBoolean("is_mock") -> return code(422, "GPS_MOCK", "Lokasi tiruan.")
                    b.getDouble("accuracy") > 50 -> return code(422, "GPS_ACCURACY", "Akurasi terlalu lebar.")
                    meters > s.getDouble("radius_m") -> return code(422, "GPS_RADIUS", "Jarak ${meters.toLong()} m dari gerai.")
                    d.checkin.optBoolean("swafoto") && (b.optJSONArray("frames")?.length() ?: 0) !in 2..6 -> return code(422, "FACE_FAILED", "Swafoto wajib.")
                }
                t.put("arrival_at", now()).put("checkins", (t.optJSONArray("checkins") ?: JSONArray()).put(JSONObject().put("id", ++d.nextId).put("method", "gps").put("state", "approved")))
                moved(t, action, "onsite_working")
            }
            "evidence" -> {
                val bytes = image(b.getString("data_uri")) ?: return code(422, "FILE_INVALID", "Berkas tidak sah.")
                val id = ++d.nextId
                d.files[id] = bytes
                t.put("evidence", JSONArray(evidence(t) + JSONObject().put("id", id).put("kind", b.getString("kind"))
                    .put("mime", b.getString("data_uri").substringAfter("data:").substringBefore(';')).put("size_bytes", bytes.size).put("url", "/api/v1/fsm/files/$id")))
                return ok().put("evidence", JSONObject().put("id", id)).reply()
            }
            "checklist" -> {
                val items = t.getJSONObject("kerja").getJSONArray("checklist").map { it }.associateBy { it.getString("key") }
                b.getJSONArray("items").map { it }.forEach { i ->
                    val item = items[i.getString("key")] ?: return code(422, "VALIDATION", "Langkah ${i.getString("key")} tidak dikenal.")
                    item.put("selesai", i.getBoolean("selesai")).put("catatan", i.optString("catatan")).put("evidence_id", i.opt("evidence_id") ?: JSONObject.NULL)
                }
                return ok().put("kerja", kerja(t)).reply()
            }
            "bukti" -> {
                val jenis = b.getString("jenis")
                if (jenis == "ttd_pic" && kinds[b.optLong("evidence_id")] != "signature") return code(422, "VALIDATION", "Tanda tangan PIC belum diunggah.")
                if (jenis in setOf("serial_number", "log_ping", "catatan_teknis") && b.optString("nilai").isBlank()) return code(422, "VALIDATION", "Nilai bukti wajib diisi.")
                val kept = bukti(t).map { it }.filterNot { it.getString("langkah_key") == b.getString("langkah_key") && it.getString("jenis") == jenis }
                t.put("bukti", JSONArray(kept + JSONObject(b.toString()).put("dibuat_at", now())))
                return ok().put("bukti", bukti(t)).reply()
            }
            "bast" -> {
                if (kinds[b.optLong("sign_id")] != "signature" || kinds[b.optLong("photo_before_id")] != "photo_before" ||
                    kinds[b.optLong("photo_after_id")] != "photo_after" || kinds[b.optLong("photo_sn_id")] != "photo_sn"
                ) return code(422, "VALIDATION", "Foto atau tanda tangan BAST tidak dikenal.")
                t.put("bast", JSONObject().put("sn_old", b.getString("sn_old")).put("sn_new", b.getString("sn_new")).put("signer_name", b.getString("signer_name"))
                    .put("sign_id", b.getLong("sign_id")).put("sign_type", b.getString("sign_type")).put("csat_score", b.opt("csat_score") ?: JSONObject.NULL)
                    .put("bast_reference", "BAST-${t.getLong("id")}")).put("action_taken_en", b.optString("action_taken_en"))
                moved(t, action, null)
            }
            "submit" -> {
                val k = kerja(t).getJSONArray("kurang")
                if (k.length() > 0) return code(422, "CHECKLIST_INCOMPLETE", "Checklist belum lengkap.", JSONObject().put("kurang", k))
                val have = bukti(t).map { it.getString("langkah_key") + "|" + it.getString("jenis") }.toSet()
                val syarat = t.optJSONObject("syarat")
                val lacking = syarat?.getJSONArray("bukti_wajib")?.map { it }.orEmpty().filter { it.getString("langkah_key") + "|" + it.getString("jenis") !in have }
                if (lacking.isNotEmpty()) return code(422, "BUKTI_KURANG", "Bukti belum lengkap.", JSONObject().put("bukti_kurang", JSONArray(lacking)))
                if (syarat?.optBoolean("ttd_pic_wajib") == true && bukti(t).map { it }.none { it.getString("jenis") == "ttd_pic" }) return code(422, "TTD_PIC_WAJIB", "TTD PIC wajib.")
                if (t.optJSONObject("bast") == null || t.optString("action_taken_en").isBlank()) return code(409, "CONFLICT", "BAST belum lengkap.")
                moved(t, action, "awaiting_verification")
            }
        }
        return ok().put("ticket", row(t)).reply()
    }

    return listOf(
        // A technician's day and visits show the team's; `mine` marks his own, the only ones he may act on.
        route("GET", "/api/v1/teknisi/hari") { x ->
            val date = x.query("date") ?: LocalDate.now(ZoneId.of(x.session!!.company.timezone)).toString()
            val items = d.isp.filter { visitDate(x, it) == date }.map { ispTicket(x, it) }
            ok().put("date", date).put("technician", JSONObject().put("name", user(x).name))
                .put("rules", JSONObject().put("second_fix_seconds", d.secondFix)).put("items", JSONArray(items)).reply()
        },
        route("GET", "/api/v1/tiket/(\\d+)") { x -> d.isp.firstOrNull { it.getLong("id") == x.match.groupValues[1].toLong() }?.let { ok().put("ticket", ispTicket(x, it)).reply() } ?: code(404, "NOT_FOUND", "Tiket tidak ditemukan.") },
        route("POST", "/api/v1/tiket/(\\d+)/(berangkat|tiba|mulai|cek-jaringan|tutup|kunjungan-ulang)", ::ispAction),
        route("POST", "/api/v1/tiket/(\\d+)/titik") { x ->
            ispOwn(x) ?: return@route code(404, "NOT_FOUND", "Tiket tidak ditemukan.")
            x.body.getJSONArray("points").map { it }.forEach { d.points.add(it.put("ticket", x.match.groupValues[1].toLong())) }
            ok().put("stored", x.body.getJSONArray("points").length()).reply()
        },
        route("GET", "/api/v1/tiket/(\\d+)/foto/(\\d+)") { x ->
            val bytes = d.files[x.match.groupValues[2].toLong()]
            if (ispOwn(x) == null || bytes == null) code(404, "NOT_FOUND", "Foto tidak ditemukan.")
            else MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        },
        route("GET", "/api/v1/fsm/meta") { x ->
            if (!tech(x)) code(403, "FORBIDDEN", "Akses Smart Hand ditolak.")
            else ok().put("aktif", true).put("role", "technician").put("roles", JSONArray().put("technician"))
                .put("capabilities", JSONObject().put("field", true).put("manage", false)).put("options", JSONObject().put("checkin", d.checkin)).reply()
        },
        route("GET", "/api/v1/fsm/tickets") { x ->
            if (!tech(x)) return@route code(403, "FORBIDDEN", "Akses Smart Hand ditolak.")
            val own = d.fsm.filter { it.getLong("technician") == user(x).id }
            val page = x.query("page")?.toIntOrNull() ?: 1
            ok().put("items", JSONArray(own.drop((page - 1) * 20).take(20).map(::row))).put("page", page).put("total", own.size).reply()
        },
        route("GET", "/api/v1/fsm/tickets/(\\d+)") { x ->
            if (!tech(x)) code(403, "FORBIDDEN", "Akses Smart Hand ditolak.") else fsmOwn(x)?.let { detail(it).reply() } ?: code(404, "NOT_FOUND", "Tiket tidak ditemukan.")
        },
        route("POST", "/api/v1/fsm/tickets/(\\d+)/(depart|checkin|evidence|checklist|submit|bast|bukti)", ::fsmAction),
        route("POST", "/api/v1/fsm/presence") { x ->
            if (!tech(x)) return@route code(403, "FORBIDDEN", "Siaga tidak tersedia.")
            val b = x.body
            if (b.getString("duty") == "on" && b.optString("location") == "ok" && !(b.opt("lat") is Number && b.opt("lng") is Number))
                return@route ok().put("stored", false).put("reason", "INVALID_COORDINATE").reply()
            d.presence.add(JSONObject(b.toString()).put("user", user(x).id))
            ok().put("stored", true).put("duty", b.getString("duty")).put("interval_seconds", 90).put("min_interval_seconds", 20).reply()
        },
    )
}
