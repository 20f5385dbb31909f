package id.fenrorel.app

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

/**
 * Create/edit/cancel "own task" (/api/v1/tasks/own,
 * /api/v1/tasks/{id}/own, /api/v1/tasks/{id}/own/cancel): endpoint paths,
 * body assembly and reply parsing with exact Indonesian wording. The client
 * checks mirror the server's validation so the UI reports problems early;
 * failures fall back to the server's own text whenever it "looks safe"
 * (see [OwnTaskTime.serverText]).
 */
object OwnTaskContract {
    const val CREATE_PATH = "/api/v1/tasks/own"
    /** Default horizon in days when the server delivers none. */
    const val DEFAULT_MAX_DAYS = 60

    const val NO_EMPLOYEE = "Akun Anda belum terhubung ke data karyawan."
    const val INACTIVE = "Akun karyawan Anda tidak aktif. Hubungi admin perusahaan."

    const val NOT_OWN = "Tugas ini bukan buatan Anda."
    const val STARTED_ONLY =
        "Tugas sudah dimulai; hanya judul, catatan, dan jam selesai yang bisa diubah."
    const val CANCELLED = "Tugas dibatalkan."

    fun editPath(id: Long): String {
        require(id > 0)
        return "/api/v1/tasks/$id/own"
    }

    fun cancelPath(id: Long): String {
        require(id > 0)
        return "/api/v1/tasks/$id/own/cancel"
    }

    /**
     * Reads the server's maximum days ahead safely — only a whole number is
     * trusted; anything else (absent, null, a string, a fraction) falls back
     * to [DEFAULT_MAX_DAYS]. Values outside 0..366 are treated as absent,
     * not clamped.
     */
    fun maxDays(raw: Any?): Int {
        // Only a whole number passes. 30.5 truncates to 30, and 30.0 != 30.5, so it falls back.
        // NaN, and values beyond Int range, also fail this equality.
        val d = raw as? Number ?: return DEFAULT_MAX_DAYS
        val asDouble = d.toDouble()
        if (asDouble != d.toInt().toDouble()) return DEFAULT_MAX_DAYS
        val i = d.toInt()
        // 0 is accepted and leaves today as the only allowed date.
        return if (i in 0..366) i else DEFAULT_MAX_DAYS
    }

    /**
     * The page date when it lies within today..today+[maxDays], otherwise
     * [today].
     */
    fun defaultDate(page: LocalDate, today: LocalDate, maxDays: Int): LocalDate =
        if (page.isBefore(today) || page.isAfter(today.plusDays(maxDays.toLong()))) today
        else page

    /** Canonical JJ:MM text of a time. */
    fun clockText(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)

    /** Strict 24h "JJ:MM". */
    private val clock = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    /**
     * Draft state. [end] null means "decided at report time" — sent as an
     * explicit JSON null, not omitted.
     */
    data class Draft(
        val title: String,
        val notes: String,
        val date: String,
        val start: String,
        val end: String?,
        val requirePhoto: Boolean,
        val locationName: String = "",
        val track: Boolean = false,
    ) {
        companion object {
            fun from(t: WorkTask): Draft = Draft(
                title = t.title,
                notes = t.raw.opt("notes") as? String ?: "",
                date = t.date.toString(),
                start = t.effectiveStart ?: t.start ?: "",
                end = t.effectiveEnd ?: t.end,
                requirePhoto = t.raw.opt("require_photo") == true,
                locationName = t.raw.opt("location_name") as? String ?: "",
                track = t.raw.opt("track_location") == true,
            )
        }
    }

    /**
     * Assembles the create/edit body. Throws IllegalArgumentException on a
     * client-side validation failure — the message is already user-facing
     * Indonesian.
     *
     * @param today       local "today", the date floor
     * @param maxDays     from [maxDays]
     * @param pro         plan gate: location name and tracking are only sent for Pro
     * @param started     true = edit of a started task (only title, notes
     *                    and end time are sent)
     * @param original    the pre-fill; an unchanged date skips the range
     *                    check and is not sent
     */
    fun body(
        d: Draft,
        today: LocalDate,
        maxDays: Int,
        pro: Boolean,
        started: Boolean = false,
        original: Draft? = null,
    ): JSONObject {
        val title = d.title.trim()
        require(title.length in 1..160) { "Judul wajib diisi, maksimal 160 karakter." }
        require(d.notes.length <= 2000) { "Catatan maksimal 2000 karakter." }
        val start = d.start.trim()
        // A blank end is treated the same as null and is sent as an explicit JSON null.
        val end = d.end?.trim()?.takeIf { it.isNotEmpty() }
        if (end != null) {
            require(clock.matches(end)) { "Jam selesai tidak valid (JJ:MM)." }
            // Compared only when the start is valid.
            if (clock.matches(start)) {
                // Strictly later, with no overnight span: 08:00–08:00 and 22:00–01:00 are both
                // rejected.
                require(LocalTime.parse(end) > LocalTime.parse(start)) {
                    "Jam selesai harus setelah jam mulai."
                }
            }
        }
        val obj = JSONObject()
            .put("title", title)
            .put("notes", d.notes)
            .put("end_time", end ?: JSONObject.NULL)
        // Start, date, location and photo checks are skipped, and those fields stay out of the
        // body.
        if (started) return obj // started task: only these three

        require(clock.matches(start)) { "Isi jam mulai (JJ:MM)." }
        // An unparseable date becomes null instead of throwing a parse error, so the user sees the
        // message below.
        val day = runCatching { LocalDate.parse(d.date.trim()) }.getOrNull()
        requireNotNull(day) { "Pilih tanggal tugas." }
        // Date bounds apply only to a changed date.
        val unchanged = original != null && original.date.trim() == d.date.trim()
        if (!unchanged) {
            require(!day.isBefore(today)) { "Tanggal tidak boleh sebelum hari ini." }
            require(!day.isAfter(today.plusDays(maxDays.toLong()))) {
                "Tanggal paling jauh $maxDays hari dari hari ini."
            }
            obj.put("task_date", day.toString())
        }
        val loc = d.locationName.trim()
        // The length limit applies even without Pro, although the value is then sent as null.
        require(loc.length <= 160) { "Tujuan maksimal 160 karakter." }
        obj.put("start_time", start)
            .put("require_photo", d.requirePhoto)
            .put("location_name", if (pro && loc.isNotEmpty()) loc else JSONObject.NULL)
            .put("track_location", pro && d.track)
        return obj
    }

    /** Returns the new task id from the create reply, or null. */
    fun createdId(reply: ApiReply): Long? =
        if (reply.success) IChatContract.id(reply.json.opt("id")) else null

    /**
     * Parses the `task` object out of the reply and refuses anything that
     * names a different id than expected — returns null on failure, a
     * mismatch or a missing/unreadable task.
     */
    fun task(reply: ApiReply, expected: Long?): WorkTask? {
        // A null expected id, such as a failed createdId, always yields null.
        if (!reply.success || expected == null) return null
        val t = runCatching { WorkTask.parse(reply.json.getJSONObject("task")) }.getOrNull()
        return if (t?.id == expected) t else null
    }

    fun cancelMessage(reply: ApiReply): String = OwnTaskTime.serverText(reply.json) ?: CANCELLED

    /**
     * Turns a failed reply into the exact Indonesian wording for
     * NO_EMPLOYEE / EMPLOYEE_INACTIVE / NOT_OWN_TASK, the server's own
     * message when it's safe to show verbatim, then the reply's error, and
     * finally the SafeErrors fallback.
     */
    fun error(reply: ApiReply): String {
        when (reply.errorCode) {
            "NO_EMPLOYEE" -> return OwnTaskTime.serverText(reply.json) ?: NO_EMPLOYEE
            "EMPLOYEE_INACTIVE" -> return OwnTaskTime.serverText(reply.json) ?: INACTIVE
            "NOT_OWN_TASK" -> if (reply.status == 403) return NOT_OWN
        }
        // The server's text is shown only for 4xx. For 5xx the reply's error or SafeErrors is
        // used.
        if (reply.status in 400..499) OwnTaskTime.serverText(reply.json)?.let { return it }
        reply.error?.let { return it }
        return SafeErrors.message(reply.status, reply.json)
    }
}
