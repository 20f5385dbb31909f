/*
 * Builds and checks request paths for a technician ticket API, turns its JSON replies into ticket,
 * day and failure values, and builds JSON request bodies. The path builders produce shapes that
 * allows() accepts, and allows() also filters photo URLs that arrive inside tickets. Parsing runs
 * from parseDay through parseTicket into small helpers that turn missing, null or wrongly typed
 * fields into empty strings, null or defaults instead of throwing. The body builders check
 * coordinates, times and photo counts and throw IllegalArgumentException on bad input. No mutable
 * state is kept, so calls need no particular order.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import kotlin.comparisons.thenBy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kontrak ISP untuk teknisi: pembentuk path, allowlist path+metode, parser
 * respons, dan validator body.
 *
 * Fungsi-fungsi pada file ini STATELESS: tidak ada token atau base URL yang disimpan.
 */
object IspTeknisiContract {

    const val DAY = "/api/v1/teknisi/hari"
    private const val TICKET = "/api/v1/tiket"
    private const val OFFLINE = "Tidak tersambung. Coba lagi."
    /**
     * Upper bound enforced by pointsBody: a list of 201 fixes is rejected before any point is
     * checked.
     */
    private const val MAX_POINTS = 200
    /**
     * Default photo maximum when a ticket's photos object has no usable max; photos() applies its
     * own fixed bound of 5.
     */
    private const val MAX_PHOTOS = 5
    /**
     * Counted in characters after trimming, so a reason of four letters padded with spaces still
     * fails.
     */
    private const val MIN_REASON = 5

    // Aksi POST tiket yang diizinkan.
    val ACTIONS = setOf("berangkat", "tiba", "mulai", "cek-jaringan", "tutup", "kunjungan-ulang")

    // Bentuk id tiket: 1–18 digit, tanpa nol di depan.
    private val ID = Regex("[1-9][0-9]{0,17}")
    /**
     * Shape check only; validDate pairs it with STRICT_DATE.
     */
    private val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
    // Regex hanya mengecek bentuk; resolver STRICT menolak tanggal yang tidak ada (mis. 2026-02-30).
    private val STRICT_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd")
        .withResolverStyle(ResolverStyle.STRICT)

    /**
     * Returns false for null, for a wrong shape, or for a day the calendar lacks such as a 30th of
     * February; any parse error is caught, not thrown.
     */
    private fun validDate(d: String?): Boolean {
        if (d == null || !DATE.matches(d)) return false
        return try { LocalDate.parse(d, STRICT_DATE); true } catch (_: Throwable) { false }
    }

    /**
     * matches() checks the whole query, so a date followed by "&x=1" fails.
     */
    private val DAY_QUERY = Regex("date=[0-9]{4}-[0-9]{2}-[0-9]{2}")
    /**
     * The id segment follows the ID rule, so "/api/v1/tiket/007" is not matched.
     */
    private val TICKET_GET = Regex("/api/v1/tiket/([1-9][0-9]{0,17})")
    private val PHOTO_GET = Regex("/api/v1/tiket/[1-9][0-9]{0,17}/foto/[1-9][0-9]{0,17}")
    /**
     * Width must be 10 to 9999: a nonzero digit followed by one to three digits, so "w=5" and
     * "w=10000" both fail.
     */
    private val PHOTO_QUERY = Regex("w=[1-9][0-9]{1,3}")
    /**
     * Besides the ACTIONS names this also admits "titik", the path batchPath builds.
     */
    private val TICKET_POST =
        Regex("/api/v1/tiket/[1-9][0-9]{0,17}/(berangkat|tiba|mulai|cek-jaringan|tutup|kunjungan-ulang|titik)")
    /**
     * Null gives the bare day path with no query; a malformed or impossible date throws instead of
     * being dropped.
     */
    fun dayPath(date: String?): String {
        if (date == null) return DAY
        if (!validDate(date)) throw IllegalArgumentException("Tanggal harus yyyy-MM-dd: $date")
        return "$DAY?date=$date"
    }

    /**
     * For id 42 with cek true this gives "/api/v1/tiket/42?cek=1", the only query the ticket GET
     * rule in allows accepts.
     */
    fun ticketPath(id: Long, cek: Boolean = false): String {
        requireId(id); return "$TICKET/$id" + if (cek) "?cek=1" else ""
    }

    /**
     * Only names in ACTIONS pass; "titik" is absent, so batch posts go through batchPath.
     */
    fun actionPath(id: Long, action: String): String {
        requireId(id)
        if (action !in ACTIONS) throw IllegalArgumentException("Aksi tiket tidak dikenal: $action")
        return "$TICKET/$id/$action"
    }

    fun batchPath(id: Long): String { requireId(id); return "$TICKET/$id/titik" }

    private fun requireId(id: Long) { require(id > 0) { "id tiket harus > 0" } }

    /** Allowlist eksak path+metode. */
    fun allows(path: String, method: String): Boolean {
        if (path.isEmpty()) return false
        // Any '%' is refused, so percent-encoded characters never reach the pattern checks.
        if (path.any { it.isWhitespace() || it == '\\' || it == '%' || it == '#' }) return false
        // Checked on the full string, so ".." or "//" inside the query is refused too.
        if (".." in path || "//" in path) return false
        // p is the text before the first '?'; a second '?' stays in query and then fails every
        // query pattern.
        val p = path.substringBefore('?')
        val hasQuery = '?' in path
        val query = path.substringAfter('?', "")
        return when (method.uppercase()) {
            "GET" -> when {
                // A bare "?" with an empty query fails here because hasQuery is true but DAY_QUERY
                // needs a date.
                p == DAY -> !hasQuery || (DAY_QUERY.matches(query) && validDate(query.substringAfter('=')))
                TICKET_GET.matches(p) -> !hasQuery || query == "cek=1"
                PHOTO_GET.matches(p) -> !hasQuery || PHOTO_QUERY.matches(query)
                else -> false
            }
            "POST" -> !hasQuery && TICKET_POST.matches(p)
            else -> false // PUT/DELETE/PATCH/... ditolak
        }
    }

    // ---- Parser ----

    private fun str(j: JSONObject?, k: String): String {
        // Missing keys, JSON null, nested objects and arrays all become ""; numbers and booleans
        // are turned into text, so 42 gives "42".
        if (j == null || !j.has(k) || j.isNull(k)) return ""
        val v = j.opt(k)
        if (v == null || v is JSONObject || v is JSONArray) return ""
        return v.toString().trim()
    }

    private fun strOrNull(j: JSONObject?, k: String): String? = str(j, k).ifEmpty { null }

    /**
     * Numeric strings are accepted after trimming, so " 12.5 " gives 12.5; booleans and other
     * types give null.
     */
    private fun num(j: JSONObject?, k: String): Number? {
        if (j == null || j.isNull(k)) return null
        return when (val v = j.opt(k)) {
            is Number -> v
            is String -> v.trim().toDoubleOrNull()
            else -> null
        }
    }

    private fun dbl(j: JSONObject?, k: String): Double? {
        val v = num(j, k)?.toDouble() ?: return null
        return if (v.isFinite()) v else null
    }

    /**
     * Fractions are cut toward zero, so 99.9 gives 99; values beyond the Int range clamp to
     * Int.MAX_VALUE or Int.MIN_VALUE.
     */
    private fun int(j: JSONObject?, k: String): Int? = dbl(j, k)?.toInt()

    /**
     * Converts the original Number, so a Long stays exact while a Double such as 3.7 becomes 3;
     * finiteness is checked through the double value.
     */
    private fun long(j: JSONObject?, k: String): Long? {
        val n = num(j, k) ?: return null
        val d = n.toDouble()
        if (!d.isFinite()) return null
        return n.toLong()
    }

    // Hanya Boolean true yang dihitung benar; string "true" tidak.
    private fun bool(j: JSONObject?, k: String): Boolean = j?.opt(k) == true

    /**
     * Entries that are not objects are skipped, not reported.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    /**
     * Null, nested and blank entries are dropped; numbers are kept as their text.
     */
    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val v = if (a.isNull(i)) null else a.opt(i)
            if (v == null || v is JSONObject || v is JSONArray) null else v.toString().trim().ifEmpty { null }
        }
    }

    /**
     * passed keeps three states: true, false, or null when the field is absent or not a real
     * boolean.
     */
    private fun parseNetworkCheck(d: JSONObject?): IspNetworkCheck? {
        if (d == null) return null
        val p = d.opt("passed")
        return IspNetworkCheck(
            available = bool(d, "available"),
            passed = if (p is Boolean) p else null,
            text = str(d, "text"),
            notes = strings(d.optJSONArray("notes")),
            checkedAt = strOrNull(d, "checked_at"),
            raw = d,
        )
    }

    /**
     * Entries without a key are dropped; an empty label falls back to the key.
     */
    private fun parseAction(j: JSONObject): IspAction? {
        val key = str(j, "key").ifEmpty { return null }
        val label = str(j, "label")
        return IspAction(key, label.ifEmpty { key }, bool(j, "enabled"), strOrNull(j, "reason"))
    }

    /**
     * radius 100 and maximum accuracy 50 apply when the fields are missing or not numeric; lat and
     * lng stay null in that case.
     */
    private fun parseLocation(j: JSONObject?): IspLocation? {
        if (j == null) return null
        return IspLocation(
            lat = dbl(j, "lat"),
            lng = dbl(j, "lng"),
            radiusM = int(j, "radius_m") ?: 100,
            maxAccuracyM = int(j, "max_accuracy_m") ?: 50,
            needsPoint = bool(j, "needs_point"),
            source = str(j, "source"),
            navigateUrl = strOrNull(j, "navigate_url"),
        )
    }

    /**
     * taskId becomes 0 when missing or not positive; the interval is clamped, so 2 gives 5, 7200
     * gives 3600, and a missing value gives 30.
     */
    private fun parseTracking(j: JSONObject?): IspTracking? {
        if (j == null) return null
        return IspTracking(
            taskId = long(j, "task_id")?.takeIf { it > 0 } ?: 0,
            sendPoints = bool(j, "send_points"),
            intervalSeconds = (int(j, "interval_seconds") ?: 30).coerceIn(5, 3600),
            locationUrl = strOrNull(j, "location_url"),
            batchUrl = strOrNull(j, "batch_url"),
        )
    }

    /**
     * runCatching drops tickets that parseTicket rejects for lacking an id or status, and
     * non-object entries are skipped, so one bad item does not fail the day; the rest are sorted.
     */
    fun parseDay(j: JSONObject): IspDay {
        val items = j.optJSONArray("items")
        val list = if (items == null) emptyList() else {
            (0 until items.length()).mapNotNull { i ->
                items.optJSONObject(i)?.let { runCatching { parseTicket(it) }.getOrNull() }
            }
        }
        return IspDay(
            date = str(j, "date"),
            technicianName = str(j.optJSONObject("technician"), "name"),
            items = sorted(list),
            raw = j,
        )
    }

    /**
     * Throws when id or status is missing; parseDay swallows that, ticketFromReply passes it on.
     */
    fun parseTicket(j: JSONObject): IspTicket {
        val id = long(j, "id") ?: 0L
        if (id <= 0) throw IllegalArgumentException("Tiket tanpa id")
        val status = str(j, "status")
        if (status.isEmpty()) throw IllegalArgumentException("Tiket $id tanpa status")
        val customer = j.optJSONObject("customer")
        val visit = j.optJSONObject("visit")
        val photos = j.optJSONObject("photos")
        val networkCheck = j.optJSONObject("network_check")
        // min defaults to 1 and is at least 0; max defaults to MAX_PHOTOS and is raised to min, so
        // min 7 with max 3 gives 7 and 7.
        val min = (int(photos, "min") ?: 1).coerceAtLeast(0)
        val max = (int(photos, "max") ?: MAX_PHOTOS).coerceAtLeast(min)
        return IspTicket(
            id = id,
            number = str(j, "number"),
            type = str(j, "type"),
            typeLabel = str(j, "type_label"),
            priorityLabel = str(j, "priority_label"),
            title = str(j, "title"),
            complaint = str(j, "complaint"),
            status = status,
            statusLabel = str(j, "status_label").ifEmpty { status },
            statusText = str(j, "status_text"),
            customerName = str(customer, "name"),
            customerPhone = strOrNull(customer, "phone"),
            address = str(j, "address").ifEmpty { str(customer, "address") },
            sla = j.optJSONObject("sla")?.let { IspSla(str(it, "state"), str(it, "text")) },
            visitTaskId = long(visit, "task_id")?.takeIf { it > 0 },
            visitDate = strOrNull(visit, "date"),
            visitStart = strOrNull(visit, "start"),
            visitEnd = strOrNull(visit, "end"),
            actions = objects(j.optJSONArray("actions")).mapNotNull { parseAction(it) },
            checklist = objects(j.optJSONArray("checklist")).mapNotNull { c ->
                val key = str(c, "key").ifEmpty { null } ?: return@mapNotNull null
                // Checklist entries without a key are dropped; the label falls back to the key.
                IspChecklistItem(key, str(c, "label").ifEmpty { key })
            },
            photosMin = min,
            photosMax = max,
            networkCheckRequired = bool(networkCheck, "required"),
            networkCheckLast = parseNetworkCheck(networkCheck?.optJSONObject("last")),
            tracking = parseTracking(j.optJSONObject("tracking")),
            location = parseLocation(j.optJSONObject("location")),
            mine = bool(j, "mine"),
            timeline = objects(j.optJSONArray("timeline")).map { t ->
                IspTimelineEntry(str(t, "event"), str(t, "note"), str(t, "by"), str(t, "at"))
            },
            // Foto dengan `url` di luar allowlist GET foto dibuang.
            photoList = objects(j.optJSONArray("photo_list")).mapNotNull { f ->
                val fid = long(f, "id") ?: 0L
                // allows() checks the full GET shape, including an optional width query; PHOTO_GET
                // on the path then refuses day and ticket paths, which allows would also accept.
                val url = str(f, "url")
                if (fid <= 0 || !allows(url, "GET") ||
                    !PHOTO_GET.matches(url.substringBefore('?'))
                ) {
                    null
                } else {
                    IspPhoto(fid, url, str(f, "at"))
                }
            },
            raw = j,
        )
    }

    /** Ambil `ticket` dari respons aksi. */
    fun ticketFromReply(j: JSONObject): IspTicket {
        // A reply whose ticket is missing or not an object throws, unlike the lenient field
        // parsing.
        val t = j.optJSONObject("ticket")
            ?: throw IllegalArgumentException("Jawaban tanpa ticket")
        return parseTicket(t)
    }

    /** Urut menurut tanggal kunjungan, jam mulai (kosong di akhir), lalu id. */
    fun sorted(items: List<IspTicket>): List<IspTicket> = items.sortedWith(
        compareBy<IspTicket, String?>(nullsLast()) { it.visitDate }
            .thenBy(nullsLast()) { it.visitStart?.let(::clock) }
            .thenBy { it.id }
    )

    // Jam satu digit diberi nol di depan agar urutan teks benar.
    private fun clock(v: String): String {
        // "9:30" becomes "09:30" and so sorts before "10:00"; two-digit hours and values not
        // starting with a digit are unchanged.
        val h = v.substringBefore(':')
        return if (h.length == 1 && h[0].isDigit()) "0$v" else v
    }

    // ---- Parser error ----

    fun failure(status: Int, j: JSONObject): IspFailure {
        // detail may be absent; the helpers take a null object and give null or empty values.
        val d = j.optJSONObject("detail")
        var message = str(j, "error")
        // Server text comes first; status 0 gets the offline text, and any other status gets a
        // message with its number.
        if (message.isEmpty()) message = if (status == 0) OFFLINE else "Permintaan gagal (HTTP $status)."
        return IspFailure(
            status = status,
            code = str(j, "code"),
            message = message,
            waitSeconds = int(d, "wait_seconds")?.takeIf { it >= 0 },
            distanceM = int(d, "distance_m"),
            missing = strings(d?.optJSONArray("missing")),
            networkCheck = parseNetworkCheck(d?.optJSONObject("network_check")),
        )
    }

    // ---- Validator body (tutup, kunjungan ulang, titik) ----

    private fun utc(v: String): String = try {
        // Fractional seconds are dropped, so a time ending in 30.789Z becomes one ending in 30Z;
        // any parse error becomes IllegalArgumentException.
        Instant.parse(v).truncatedTo(ChronoUnit.SECONDS).toString()
    } catch (_: Exception) {
        throw IllegalArgumentException("captured_at harus ISO-8601 UTC: $v")
    }

    /**
     * Latitude must be finite and within ±90, longitude within ±180, and accuracy finite and not
     * negative; provider is trimmed and added only when not blank.
     */
    private fun point(f: IspFix): JSONObject {
        if (!f.lat.isFinite() || f.lat !in -90.0..90.0 ||
            !f.lng.isFinite() || f.lng !in -180.0..180.0
        ) {
            throw IllegalArgumentException("Koordinat tidak valid")
        }
        if (!f.accuracy.isFinite() || f.accuracy < 0) {
            throw IllegalArgumentException("Akurasi tidak valid")
        }
        return JSONObject()
            .put("lat", f.lat).put("lng", f.lng).put("accuracy", f.accuracy)
            .put("captured_at", utc(f.capturedAtUtc)).put("is_mock", f.isMock)
            .also { if (f.provider.isNotBlank()) it.put("provider", f.provider.trim()) }
    }

    private fun photos(list: List<String>, min: Int): JSONArray {
        // The count must be from min to 5, so closing needs one to five photos and a revisit zero
        // to five.
        if (list.size < min || list.size >= 6) {
            throw IllegalArgumentException("Jumlah foto harus $min–5")
        }
        if (list.any { it.isBlank() }) throw IllegalArgumentException("Foto kosong")
        return JSONArray(list)
    }

    /**
     * Body berisi semua kunci dari [extra], ditambah titik lokasi dari [fix] bila ada.
     */
    fun fixBody(fix: IspFix?, extra: JSONObject = JSONObject()): JSONObject {
        val o = JSONObject()
        // extra is copied first, so point keys such as lat replace keys of the same name from
        // extra.
        extra.keys().forEach { k -> o.put(k, extra.get(k)) }
        if (fix != null) {
            val p = point(fix)
            p.keys().forEach { k -> o.put(k, p.get(k)) }
        }
        return o
    }

    fun closeBody(
        fix: IspFix?,
        checklist: List<String>,
        photosBase64: List<String>,
        note: String?,
        rxDbm: String?,
        ontSnNew: String?,
    ): JSONObject {
        // The checklist is trimmed, emptied entries are dropped and duplicates removed, keeping
        // first order; optional text fields are left out when null or blank.
        val o = fixBody(fix)
        o.put(
            "checklist",
            JSONArray(checklist.map { it.trim() }.filter { it.isNotEmpty() }.distinct()),
        )
        o.put("photos_base64", photos(photosBase64, 1))
        note?.trim()?.takeIf { it.isNotEmpty() }?.let { o.put("note", it) }
        rxDbm?.trim()?.takeIf { it.isNotEmpty() }?.let { o.put("rx_dbm", it) }
        ontSnNew?.trim()?.takeIf { it.isNotEmpty() }?.let { o.put("ont_sn_new", it) }
        return o
    }

    fun revisitBody(fix: IspFix?, reason: String, photosBase64: List<String> = emptyList()): JSONObject {
        val r = reason.trim()
        if (r.length < MIN_REASON) throw IllegalArgumentException("Alasan minimal 5 huruf")
        val o = fixBody(fix).put("reason", r)
        // Photos are optional here, but a non-empty list is still capped at 5.
        if (photosBase64.isNotEmpty()) o.put("photos_base64", photos(photosBase64, 0))
        return o
    }

    /**
     * Titik dinormalisasi ke UTC dan diurutkan menurut `captured_at`, dari yang
     * paling lama ke yang terbaru.
     */
    fun pointsBody(points: List<IspFix>): JSONObject {
        // Every time is parsed before sorting, so one bad captured_at throws before any point is
        // built; sortedBy is stable, so equal seconds keep input order, and an empty list gives an
        // empty points array.
        if (points.size > MAX_POINTS) throw IllegalArgumentException("Maks 200 titik per kiriman")
        val ordered = points
            .map { it to Instant.parse(utc(it.capturedAtUtc)) }
            .sortedBy { it.second }
            .map { point(it.first) }
        return JSONObject().put("points", JSONArray(ordered))
    }

    // ---- Tiket dari task ----

    /**
     * Id tiket dari task, hanya bila `sumber` = tiket dan id tiketnya > 0.
     */
    fun ticketIdFromTask(task: JSONObject): Long? {
        // sumber must equal "tiket" after trimming; a missing or non-positive id gives null.
        if (str(task, "sumber") != "tiket") return null
        return long(task.optJSONObject("tiket"), "id")?.takeIf { it > 0 }
    }

    // Parameter `d=yyyy-MM-dd` pada URL tautan tiket.
    private val URL_DAY = Regex("[?&]d=([0-9]{4}-[0-9]{2}-[0-9]{2})(?![0-9])")

    /**
     * Tanggal tiket dari parameter `d` pada URL tautan tiket; bila tidak ada atau
     * tidak valid, dari field `task_date` lalu `date` pada task.
     */
    fun ticketDateFromTask(task: JSONObject): String? {
        val tiket = task.optJSONObject("tiket")
        // "[?&]d=" does not match inside a parameter such as "id=", and the lookahead rejects
        // dates followed by more digits; only the first match is tried, and an invalid date falls
        // through.
        URL_DAY.find(str(tiket, "url"))?.groupValues?.get(1)
            ?.takeIf(::validDate)
            ?.let { return it }
        // take(10) reduces a date-time value to its date part; the first valid value from
        // task_date, then date, wins, otherwise null.
        return listOf("task_date", "date")
            .map { str(task, it).take(10) }
            .firstOrNull(::validDate)
    }
}
