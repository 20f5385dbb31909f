package id.fenrorel.app

import java.time.LocalTime
import org.json.JSONObject

/**
 * Adjust an own task's start/end TIME (/api/v1/tasks/{id}/own-time):
 * assembles the body and turns a reply into safe, exact Indonesian wording.
 *
 * A null end means "open": `end_time: null` stays in the JSON body on
 * purpose, not omitted. Failure handling: the server's 4xx message is shown
 * verbatim when it "looks safe"; otherwise the reply's error or SafeErrors.
 */
object OwnTaskTime {
    /** Wording for 403 NOT_OWN_TASK. */
    const val NOT_OWN = "Hanya tugas yang Anda buat sendiri yang bisa diubah jamnya."
    /** Fallback display when the end time is open ("decided on report"). */
    const val END_AT_REPORT = "(saat lapor)"

    /** Strict 24h "JJ:MM" before any parse. */
    private val clock = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    fun path(id: Long): String {
        require(id > 0)
        return "/api/v1/tasks/$id/own-time"
    }

    /**
     * Assembles strictly: strict format before comparing, a valid pair needs
     * the end AFTER the start. A blank end means open.
     */
    fun body(start: String, end: String?): JSONObject {
        val s = start.trim()
        val e = end?.trim()?.takeIf { it.isNotEmpty() }
        // Unlike the started-task edit in OwnTaskContract, the start is always required and sent
        // here.
        require(clock.matches(s)) { "Isi jam mulai (JJ:MM)." }
        if (e != null) {
            require(clock.matches(e)) { "Jam selesai tidak valid (JJ:MM)." }
            // Strictly later, with no overnight span: 22:00–01:00 is rejected.
            require(LocalTime.parse(e) > LocalTime.parse(s)) {
                "Jam selesai harus setelah jam mulai."
            }
        }
        return JSONObject().put("start_time", s).put("end_time", e ?: JSONObject.NULL)
    }

    /**
     * Reply's task (`.task`): a usable WorkTask ONLY on success AND matching
     * id; otherwise null.
     */
    fun task(reply: ApiReply, expected: Long): WorkTask? {
        if (!reply.success) return null
        val t = runCatching { WorkTask.parse(reply.json.getJSONObject("task")) }.getOrNull()
        return t?.takeIf { it.id == expected }
    }

    /** Exact Indonesian wording for the 403 path, else the shared 4xx→5xx fallback. */
    fun error(reply: ApiReply): String {
        // Both the status and the code must match; any other 403 goes through the 4xx path.
        if (reply.status == 403 && reply.errorCode == "NOT_OWN_TASK") return NOT_OWN
        // 5xx text is never shown verbatim.
        if (reply.status in 400..499) serverText(reply.json)?.let { return it }
        return reply.error ?: SafeErrors.message(reply.status, reply.json)
    }

    /** Read label: the end time when present, otherwise the "decided on report" hint. */
    fun endLabel(end: String?): String = end ?: END_AT_REPORT

    /** "Looks safe" for server-provided text: short, no markup, no paths/system details. */
    internal fun serverText(json: JSONObject): String? {
        // "error" is checked before "message". If the first fails the checks, the second is still
        // tried.
        for (key in listOf("error", "message")) {
            val s = json.opt(key) as? String ?: continue
            val t = s.trim()
            // The length is measured after trimming, so whitespace-only text is skipped.
            if (t.length !in 1..SafeErrors.MAX_MESSAGE) continue
            if (t.any { it.isISOControl() || it == '<' || it == '>' }) continue
            // Case-insensitive: "Token" or "EXCEPTION" also rejects the text.
            if (Regex("(?i)(/var/|/home/|/srv/|password|bearer|token|SQLSTATE|stack trace|exception)")
                    .containsMatchIn(t)) continue
            return t
        }
        return null
    }
}
