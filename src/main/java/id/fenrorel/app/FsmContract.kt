/*
 * Maps the field-service ticket API's JSON to typed models, builds request paths and bodies,
 * decides which workflow actions a ticket's status allows, measures GPS distance to a site, and
 * turns error replies into Indonesian user messages. The parsers (meta, page, ticket, detail) are
 * lenient: missing or JSON-null keys become empty strings, absent numbers become null or zero, and
 * many strings are capped at fixed lengths. step, canUpload, canFillChecklist, canBast and
 * bastPending read the FsmDetail that detail builds, and the WORK and ACTIVE status sets drive
 * them. Body builders check their input with require and throw IllegalArgumentException before
 * anything is sent. error and submitError combine a coded message, server text and a list of
 * missing items.
 */
package id.fenrorel.app

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object FsmContract {
    const val META = "/api/v1/fsm/meta"
    /**
     * 5 × 1024 × 1024 bytes; evidenceBody estimates decoded size against this.
     */
    const val MAX_BYTES = 5_242_880
    const val OFFLINE = "Koneksi ke layanan terputus. Periksa internet lalu coba lagi."
    const val BAST_WEB = "Lengkapi BAST & TTD PIC (S/N, tanda tangan, catatan Inggris) di layar BAST"
    /**
     * WORK statuses allow checklist filling, BAST and submission; ACTIVE adds the earlier
     * statuses, so uploads and the technician sort treat all of them as in progress.
     */
    val WORK = setOf("onsite_working", "escalated", "revision_required")
    internal val ACTIVE = setOf("assigned", "en_route", "awaiting_verification") + WORK
    /**
     * actionPath rejects any action name not in this set.
     */
    val ACTIONS = setOf("depart", "checkin", "evidence", "checklist", "submit", "bast", "bukti")
    val PHOTO_KINDS = listOf("photo_before" to "Foto sebelum", "photo_after" to "Foto sesudah", "photo_sn" to "Foto S/N perangkat")
    /**
     * Keyed by the reply's "kode" or "code" value; error puts the matching text first, and unknown
     * codes fall back to the server's own text.
     */
    private val CODES = mapOf(
        "GPS_MOCK" to "Lokasi tiruan terdeteksi. Matikan aplikasi lokasi palsu lalu coba lagi.",
        "GPS_INVALID" to "Koordinat GPS tidak sah. Coba lagi di tempat terbuka.",
        "GPS_ACCURACY" to "Akurasi GPS harus 0–50 meter. Tunggu sinyal lebih baik lalu coba lagi.",
        "GPS_STALE" to "Posisi GPS sudah tidak segar. Ulangi check-in.",
        "GPS_RADIUS" to "Posisi Anda di luar radius gerai. Mendekatlah ke gerai lalu ulangi check-in.",
        "FACE_NOT_READY" to "Pendaftaran wajah Anda belum disetujui. Daftarkan wajah di menu Wajah atau hubungi admin.",
        "FACE_FAILED" to "Verifikasi wajah gagal. Ulangi dengan wajah terlihat jelas.",
        "FACE_UNAVAILABLE" to "Verifikasi wajah belum tersedia. Coba beberapa saat lagi.",
        "FILE_INVALID" to "Foto harus JPG/PNG maksimal 5 MB. Ambil ulang foto.",
        "QR_INVALID" to "QR tidak sah.",
        "FORBIDDEN" to "Akses Smart Hand ditolak untuk akun ini.",
        "NOT_FOUND" to "Tiket tidak ditemukan atau tidak lagi ditugaskan kepada Anda.",
        "FSM_UNAVAILABLE" to "Layanan Smart Hand belum tersedia. Coba beberapa saat lagi.",
        "SLA_UNAVAILABLE" to "Data SLA tiket belum tersedia. Hubungi Service Desk.",
        "UNAUTHENTICATED" to "Sesi berakhir. Silakan masuk lagi.",
        "TTD_PIC_WAJIB" to "Tanda tangan PIC gerai wajib ada sebelum tiket dikirim. Buka BAST & TTD PIC lalu minta PIC menandatangani.",
        "BUKTI_KURANG" to "Bukti wajib belum lengkap. Lengkapi bukti pada checklist SOP.",
        "CHECKLIST_INCOMPLETE" to "Checklist wajib belum lengkap.",
        "INVALID_STATE" to "Status tiket sudah berubah. Muat ulang untuk melihat status terbaru.",
        "VALIDATION" to "Isian belum sesuai.",
        "ACTION_UNKNOWN" to "Fitur ini belum tersedia di server."
    )

    /**
     * Any page at or below 1 gives the bare path, so page 0 or -3 also requests the first page.
     */
    fun listPath(page: Int = 1) = if (page <= 1) "/api/v1/fsm/tickets" else "/api/v1/fsm/tickets?page=$page"
    /**
     * require throws IllegalArgumentException for an id of 0 or below.
     */
    fun ticketPath(id: Long) = "/api/v1/fsm/tickets/${id.also { require(it > 0) }}"
    /**
     * The id is checked while the string is built and the action after, so either failure throws
     * before a path is returned.
     */
    fun actionPath(id: Long, action: String) = "/api/v1/fsm/tickets/${id.also { require(it > 0) }}/$action".also { require(action in ACTIONS) }

    /**
     * An unknown non-blank status is shown raw, and a blank one as a dash.
     */
    fun statusLabel(status: String) = when (status) {
        "new" -> "Baru"
        "assigned" -> "Ditugaskan"
        "en_route" -> "Dalam perjalanan"
        "awaiting_verification" -> "Menunggu verifikasi"
        "onsite_working" -> "Dikerjakan di lokasi"
        "revision_required" -> "Perlu revisi"
        "escalated" -> "Tereskalasi"
        "resolved" -> "Selesai"
        "cancelled" -> "Dibatalkan"
        else -> status.ifBlank { "—" }
    }

    /**
     * Missing keys and JSON null both give ""; other values use toString, so a number comes back
     * as its text.
     */
    private fun JSONObject.text(key: String) = opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
    private fun JSONObject.textOrNull(key: String) = text(key).ifBlank { null }
    /**
     * Accepts numbers or numeric strings; NaN and infinities become null.
     */
    private fun JSONObject.finite(key: String) = when (val v = opt(key)) {
        is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null
    }?.takeIf { it.isFinite() }
    /**
     * A fractional number is truncated, so 12.9 gives 12; an unparsable string gives null.
     */
    private fun JSONObject.long(key: String) = when (val v = opt(key)) {
        is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null
    }
    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

    fun meta(json: JSONObject): FsmMeta {
        val caps = json.optJSONObject("capabilities") ?: JSONObject()
        // Capability flags are true only for a literal JSON true; "aktif" stays null when the key
        // is absent, so callers can tell unknown from false.
        return FsmMeta(json.text("role"), caps.opt("field") == true, caps.opt("manage") == true, if (json.has("aktif")) json.opt("aktif") == true else null)
    }

    fun ticket(o: JSONObject): FsmTicket {
        // A missing or unparsable id defaults to 0, which the require then rejects, so every
        // returned FsmTicket has a positive id.
        val id = o.long("id") ?: 0L
        require(id > 0) { "id tiket tidak sah" }
        return FsmTicket(id, o.text("ticket_no"), o.long("site_id") ?: 0, o.text("status"), o.text("title"), o.text("description_id"),
            o.text("category"), o.text("severity"), o.text("escalation_level"), o.text("bast_reference"), o.text("action_taken_en"),
            o.textOrNull("created_at"), o.textOrNull("arrival_at"), o.textOrNull("resolved_at"), o.text("technician_name"),
            o.text("priority_label"), o.textOrNull("sla_due_at"), o.long("sla_remaining_seconds"),
            o.text("priority").take(8), o.text("service_window").take(80), listSite(o.optJSONObject("site")))
    }

    /**
     * Builds the short site summary embedded in list items, leaving property type, coordinates and
     * radius empty; a missing or non-positive id gives null instead of throwing.
     */
    fun listSite(o: JSONObject?): FsmSite? {
        if (o == null) return null
        val id = o.long("id") ?: return null
        if (id <= 0) return null
        return FsmSite(id, o.text("site_code").take(40), o.text("store_name").take(160), "", null, null, null,
            o.text("address").take(255), o.text("city").take(120))
    }

    fun page(json: JSONObject): FsmPage {
        // A reply without "items" throws, but items that fail ticket parsing are dropped through
        // runCatching, so a page can hold fewer tickets than the server sent.
        val arr = json.optJSONArray("items") ?: throw IllegalArgumentException("items tidak ada")
        return FsmPage(arr.objects().mapNotNull { runCatching { ticket(it) }.getOrNull() },
            json.optInt("page", 1), json.optInt("total", 0))
    }

    /**
     * sortedBy is stable, so active tickets come first and each group keeps the server's order.
     */
    fun sortForTechnician(items: List<FsmTicket>) = items.sortedBy { if (it.status in ACTIVE) 0 else 1 }

    /**
     * Unlike listSite, a missing id becomes 0 rather than null, and a fractional radius is
     * truncated.
     */
    fun site(o: JSONObject?) = o?.let {
        FsmSite(it.long("id") ?: 0, it.text("site_code"), it.text("store_name"), it.text("property_type"),
            it.finite("latitude"), it.finite("longitude"), it.long("radius_m")?.toInt(), it.text("address").take(255),
            it.text("city").take(120), it.text("pic_name").take(120), it.text("pic_phone").take(32), it.textOrNull("pinpoint_url"))
    }

    /**
     * bastWajib defaults to true; only an explicit false turns it off.
     */
    fun kerja(o: JSONObject?): FsmKerja? = o?.let {
        FsmKerja(
            jenisLabel = it.text("jenis_label").ifBlank { it.text("jenis") },
            bastWajib = it.opt("bast_wajib") != false,
            checklist = it.optJSONArray("checklist").objects().mapNotNull { i ->
                val k = i.text("key").takeIf { key -> Regex("[a-z0-9_]{1,40}").matches(key) } ?: return@mapNotNull null
                // Items are kept only if their key is 1–40 characters of lowercase letters, digits
                // or underscores. selesai accepts true or the integer 1, and bukti keeps only
                // known FsmBukti.JENIS values, each once.
                FsmChecklistItem(
                    key = k,
                    label = i.text("label").ifBlank { k },
                    wajib = i.opt("wajib") == true,
                    foto = i.opt("foto") == true,
                    selesai = i.opt("selesai") == true || i.opt("selesai") == 1,
                    evidenceId = i.long("evidence_id")?.takeIf { id -> id > 0 },
                    catatan = i.text("catatan"),
                    bukti = i.optJSONArray("bukti")?.let { arr -> (0 until arr.length()).map { idx -> arr.optString(idx) } }?.filter { b -> b in FsmBukti.JENIS }?.distinct().orEmpty()
                )
            },
            kurang = it.optJSONArray("kurang")?.let { arr ->
                (0 until arr.length()).mapNotNull { idx ->
                    when (val v = arr.opt(idx)) {
                        // Entries may be plain strings or objects; an object gives its label, else
                        // its key, and blank results are dropped.
                        null -> null
                        is JSONObject -> v.optString("label", v.optString("key"))
                        else -> v.toString()
                    }?.takeIf { s -> s.isNotBlank() }
                }
            }.orEmpty()
        )
    }

    /**
     * Throws when the ticket object is absent or its id is invalid; every other section is
     * optional.
     */
    fun detail(json: JSONObject): FsmDetail {
        val t = json.optJSONObject("ticket") ?: throw IllegalArgumentException("ticket tidak ada")
        val ticket = ticket(t)
        // An absent sla object parses as empty, so sla_status is "" and pause_state falls back to
        // "running".
        val sla = json.optJSONObject("sla") ?: JSONObject()
        val bast = json.optJSONObject("bast")
        return FsmDetail(ticket, site(json.optJSONObject("site")), sla.text("sla_status"),
            sla.text("pause_state").ifBlank { "running" },
            json.optJSONArray("checkins").objects().map { o -> FsmCheckin(o.long("id") ?: 0, o.text("method"), o.text("state")) },
            json.optJSONArray("evidence").objects().mapNotNull { o -> o.long("id")?.let { id -> FsmEvidenceItem(id, o.text("kind"), o.text("mime"), o.long("size_bytes") ?: 0, o.text("url")) } },
            bast?.let { o -> FsmBast(o.text("sn_old"), o.text("sn_new"), o.text("signer_name"), o.long("sign_id") ?: 0, o.text("sign_type"), o.long("csat_score")?.toInt()?.takeIf { s -> s in 1..5 }, o.text("bast_reference")) },
            kerja(json.optJSONObject("kerja")),
            FsmBukti.isian(json.optJSONArray("bukti")),
            FsmBukti.syarat(json.optJSONObject("syarat")),
            json.has("bukti") || json.has("syarat"),
            audit(json.optJSONArray("audit")))
    }

    /**
     * Keeps at most 200 entries; object metadata is kept as JSON text, string metadata as is, and
     * anything else as "".
     */
    fun audit(a: JSONArray?) = a.objects().take(200).map {
        FsmAudit(it.text("action"), it.text("after_status"), when (val m = it.opt("metadata")) { is JSONObject -> m.toString(); is String -> m; else -> "" })
    }

    /**
     * Returns null instead of throwing when the ticket is missing or invalid.
     */
    fun ticketFromReply(json: JSONObject) = json.optJSONObject("ticket")?.let { runCatching { ticket(it) }.getOrNull() }

    /**
     * For en_route the step is "wait" while any check-in is still pending, so a second check-in is
     * not offered until the first is settled.
     */
    fun step(d: FsmDetail) = when (d.ticket.status) {
        "assigned" -> "depart"
        "en_route" -> if (d.checkins.any { it.state == "pending" }) "wait" else "checkin"
        "revision_required", "onsite_working", "escalated" -> "submit"
        "awaiting_verification" -> "verification"
        "resolved" -> "done"
        "cancelled" -> "cancelled"
        else -> "none"
    }
    /**
     * Uploads are allowed in every ACTIVE status, including assigned and en_route.
     */
    fun canUpload(d: FsmDetail) = d.ticket.status in ACTIVE
    /**
     * Needs both the server's showChecklist flag and a WORK status.
     */
    fun canFillChecklist(d: FsmDetail) = d.showChecklist && d.ticket.status in WORK
    fun canBast(d: FsmDetail) = d.ticket.status in WORK || d.ticket.status == "awaiting_verification"
    /**
     * True when there is no BAST, the BAST is incomplete, or the English action text is blank; a
     * complete BAST with an empty actionTakenEn is still pending.
     */
    fun bastPending(d: FsmDetail) = ((d.bast == null || !d.bast.complete) || d.ticket.actionTakenEn.isBlank())

    /**
     * Throws unless there are 2 to 6 frames; the frames are sent as given.
     */
    fun checkinBody(fix: IspFix, frames: List<String>): JSONObject {
        require(frames.size in 2..6) { "Swafoto wajib 2–6 frame." }
        return JSONObject().put("method", "gps").put("latitude", fix.lat).put("longitude", fix.lng)
            .put("accuracy", fix.accuracy).put("captured_at", fix.capturedAtUtc).put("is_mock", fix.isMock)
            .put("frames", JSONArray(frames))
    }

    /** Check-in dinamis: swafoto hanya jika [FsmRencanaCheckin.pakaiSwafoto]; selain itu GPS saja (tanpa wajah). */
    fun checkinBodyRencana(fix: IspFix, frames: List<String>, rencana: FsmRencanaCheckin): JSONObject =
        if (!rencana.pakaiSwafoto) {
            // The GPS-only body omits frames and skips the frame-count check, so an empty frame
            // list is accepted.
            JSONObject().put("method", "gps").put("latitude", fix.lat).put("longitude", fix.lng)
                .put("accuracy", fix.accuracy).put("captured_at", fix.capturedAtUtc).put("is_mock", fix.isMock)
        } else {
            checkinBody(fix, frames)
        }

    /**
     * Prefiks data-URI harus MIME gambar yang dikenal dengan isi base64 sah
     * (tidak kosong) dan perkiraan ukurannya ≤ MAX_BYTES. Kunci [meta] hanya
     * diteruskan bila ada di FsmBukti.META_KEYS.
     */
    fun evidenceBody(kind: String, dataUri: String, meta: JSONObject? = null): JSONObject {
        // Allowed kinds are the three photo kinds plus checklist and signature.
        require(kind in PHOTO_KINDS.map { it.first } || kind == "checklist" || kind == "signature") {
            "Jenis bukti tidak sah."
        }
        // Only JPEG, PNG and WebP data URIs pass, and the prefix match is case-sensitive.
        val prefix = listOf("data:image/jpeg;base64,", "data:image/png;base64,", "data:image/webp;base64,")
            .firstOrNull { dataUri.startsWith(it) }
        val body = prefix?.let { dataUri.substring(it.length) }
        // Only trailing '=' padding is stripped, so whitespace or '=' inside the body fails the
        // check.
        val bytesOk = body != null && body.isNotEmpty() && body.trimEnd('=').all {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/'
        }
        require(bytesOk) { "Foto tidak sah." }
        // Counts the characters after the first comma, which ends every accepted prefix: length 30
        // with the comma at index 22 gives (22 − 30 + 1) × −1 = 7.
        val base64Chars = (dataUri.indexOf(',') - dataUri.length + 1) * -1
        // Each 4 base64 characters decode to 3 bytes, rounded down; 6,990,504 characters estimate
        // 5,242,878 bytes and pass. Padding counts toward the estimate.
        require(base64Chars / 4 * 3 <= MAX_BYTES) { "Foto melebihi 5 MB." }
        val payload = JSONObject().put("kind", kind).put("data_uri", dataUri)
        // Only keys listed in FsmBukti.META_KEYS are copied from meta.
        if (meta != null) meta.keys().forEach { k -> if (k in FsmBukti.META_KEYS) payload.put(k, meta.get(k)) }
        return payload
    }

    /**
     * Sends every item; evidence_id only when set, and catatan trimmed, omitted when empty and
     * capped at 500 characters.
     */
    fun checklistBody(items: List<FsmChecklistItem>) = JSONObject().put(
        "items", JSONArray().also { array -> items.forEach { item ->
            array.put(JSONObject().put("key", item.key).put("selesai", item.selesai).apply {
                item.evidenceId?.let { put("evidence_id", it) }
                item.catatan.trim().takeIf { c -> c.isNotEmpty() }?.let { put("catatan", it.take(500)) }
            })
        } }
    )

    /** Jarak haversine dalam meter. */
    fun distanceM(lat: Double, lng: Double, siteLat: Double, siteLng: Double): Double {
        // Haversine formula with an Earth radius of 6,371 km.
        val dLat = Math.toRadians(siteLat - lat); val dLng = Math.toRadians(siteLng - lng)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(siteLat)) * (sin(dLng / 2) * sin(dLng / 2))
        // Clamping a into 0..1 keeps rounding error from taking the square root of a negative
        // number.
        return 6_371_000 * 2 * atan2(sqrt(max(0.0, a)), sqrt(max(0.0, 1 - a)))
    }
    /**
     * Returns null when the site has no coordinates. With 73.6 m and a 50 m radius the text reads
     * "Jarak ke gerai ±73 m • radius 50 m (di luar radius)", since toLong truncates.
     */
    fun distanceText(fix: IspFix, site: FsmSite?): String? {
        val lat = site?.lat ?: return null; val lng = site.lng ?: return null
        val d = distanceM(fix.lat, fix.lng, lat, lng); val radius = site.radiusM
        return "Jarak ke gerai ±${d.toLong()} m" + if (radius == null) "" else " • radius $radius m" + if (d > radius) " (di luar radius)" else " (di dalam radius)"
    }
    /**
     * False when latitude, longitude or radius is missing, so incomplete site data never marks a
     * fix as outside.
     */
    fun outsideRadius(fix: IspFix, site: FsmSite?): Boolean {
        val lat = site?.lat ?: return false; val lng = site.lng ?: return false; val r = site.radiusM ?: return false
        return distanceM(fix.lat, fix.lng, lat, lng) > r
    }

    /**
     * The literal text "null" counts as absent; the message is capped at 240 characters.
     */
    private fun serverText(json: JSONObject) = json.optString("error").takeIf { it.isNotBlank() && it != "null" }?.take(240)
    /**
     * Gathers entries from three keys, labelling objects through FsmBukti.missingLabel; results
     * are deduplicated, each capped at 120 characters, and at most 20 are kept.
     */
    private fun missing(json: JSONObject) = listOf("missing", "kurang", "bukti_kurang").flatMap { key ->
        val arr = json.optJSONArray(key) ?: return@flatMap emptyList()
        (0 until arr.length()).mapNotNull { index -> when (val v = arr.opt(index)) {
            null -> null
            is JSONObject -> FsmBukti.missingLabel(v)
            else -> v.toString()
        } }
    }.filter { it.isNotBlank() && it != "null" }.map { it.take(120) }.distinct().take(20)

    /**
     * Status 0 means no response and returns OFFLINE. Server text is added when the code is
     * unknown or is one of the conflict and validation codes, so VALIDATION with an error string
     * yields both lines. With nothing gathered, 500 and above get the busy message and other
     * statuses the fallback.
     */
    fun error(status: Int, json: JSONObject?, fallback: String = "Permintaan belum berhasil. Coba lagi."): String {
        if (status == 0) return OFFLINE
        val j = json ?: JSONObject(); val code = j.optString("kode").ifBlank { j.optString("code") }
        val specific = CODES[code]; val server = serverText(j)
        val parts = mutableListOf<String>()
        specific?.let(parts::add)
        if (server != null && (specific == null || code in setOf("CONFLICT", "INVALID", "VALIDATION", "INVALID_STATE"))) parts.add(server)
        val kurang = missing(j)
        if (kurang.isNotEmpty()) parts.add("Belum lengkap: " + kurang.joinToString(", "))
        if (parts.isEmpty()) parts.add(if (status >= 500) "Layanan sedang sibuk. Coba beberapa saat lagi." else fallback)
        return parts.distinct().joinToString("\n")
    }

    /**
     * Appends the BAST_WEB hint on a 409 or CONFLICT reply when bastPending holds and the ticket
     * is in WORK or awaiting_verification; the code here is read only from "kode".
     */
    fun submitError(status: Int, json: JSONObject?, d: FsmDetail?): String {
        val base = error(status, json, "Tiket belum dapat dikirim untuk verifikasi.")
        val code = json?.optString("kode").orEmpty()
        val bastMissing = (status == 409 || code == "CONFLICT") && d != null && bastPending(d) &&
            (d.ticket.status in WORK || d.ticket.status == "awaiting_verification")
        return if (bastMissing) base + "\n" + BAST_WEB + "." else base
    }
}
