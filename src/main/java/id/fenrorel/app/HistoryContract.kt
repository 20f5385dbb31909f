/*
 * Checks an attendance history response for one employee and date range, field by field. Any
 * failure becomes a HistoryContractError that names the path, such as "in.at_utc", and the JSON
 * shape found there. read fails at the first bad header field. Its rows are parsed one by one, and
 * each bad row is collected as an issue while the good rows are kept. full accepts no issues at
 * all. parseDay builds an OwnDay from each row, and event builds its check-in and check-out.
 */
package id.fenrorel.app

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

object HistoryContract {
    /**
     * The only status values a row may carry; any other value fails that row at "status".
     */
    val statuses = setOf(
        "ontime", "late", "outside", "no_checkout", "checkout_only",
        "leave", "off", "absent", "unknown", "overtime",
    )

    /**
     * The shape lets an error tell an absent key ("missing") apart from an explicit JSON null
     * ("null") or a value of the wrong type.
     */
    private fun shape(j: JSONObject, key: String): String = when (val v = j.opt(key)) {
        null -> "missing"
        JSONObject.NULL -> "null"
        is JSONObject -> "object"
        is JSONArray -> "array"
        is Boolean -> "boolean"
        is Number -> "number"
        is String -> "string"
        else -> "unsupported"
    }

    // Runs the read and reports any failure as a contract error at the given path.
    private fun <T> field(j: JSONObject, key: String, path: String = key, read: () -> T): T = try {
        read()
    } catch (e: HistoryContractError) {
        // Rethrown as is, so a nested path such as "in.event_id" is not wrapped again under the
        // outer key "in".
        throw e
    } catch (e: Exception) {
        // The shape is read from j at key, so for the path "items.work_date" it describes the
        // "items" value.
        throw HistoryContractError(path, shape(j, key))
    }

    /**
     * The path gets a "schedule." prefix, e.g. "schedule.kind", and the shape is taken from the
     * schedule object.
     */
    private fun <T> scheduled(schedule: JSONObject, key: String, read: () -> T): T =
        field(schedule, key, "schedule.$key", read)

    /**
     * A contract error gives its own message; any other throwable collapses to "response
     * (invalid)".
     */
    fun diagnostic(error: Throwable): String = when (error) {
        is HistoryContractError -> error.message!!
        else -> "response (invalid)"
    }

    /**
     * The strict form: a single bad row makes the require throw, so a caller gets all days or
     * none.
     */
    fun full(j: JSONObject, employee: Long, from: LocalDate, to: LocalDate): Map<LocalDate, OwnDay> {
        val result = read(j, employee, from, to)
        require(result.issues.isEmpty())
        return result.days
    }

    /**
     * Header checks throw at the first field that fails, while row failures are only gathered into
     * issues.
     */
    internal fun read(
        j: JSONObject,
        employee: Long,
        from: LocalDate,
        to: LocalDate,
    ): HistoryRead {
        field(j, "ok") { require(j.opt("ok") == true) }
        field(j, "employee_id") {
            // The employee must be positive and must equal the id in the reply.
            require(employee > 0L && Wire.long(j, "employee_id", 1L) == employee)
        }
        field(j, "from") {
            require(LocalDate.parse(j.getString("from")) == from)
        }
        field(j, "to") {
            require(LocalDate.parse(j.getString("to")) == to)
        }
        val zone = field(j, "timezone") { ZoneId.of(j.getString("timezone")) }
        val rows = field(j, "items") { Wire.rows(j, "items") }
        // The count must equal the number of rows, e.g. count 3 with 2 items fails at "count".
        field(j, "count") { require(Wire.long(j, "count") == rows.size.toLong()) }
        // Dates that do not parse are dropped here; those rows fail later in parseDay at
        // "work_date".
        val rowDates = rows.mapNotNull { row ->
            runCatching { LocalDate.parse(row.getString("work_date")) }.getOrNull()
        }
        field(j, "items", "items.work_date") {
            // A duplicate date or a date outside from..to rejects the whole response, not just the
            // row.
            require(rowDates.distinct().size == rowDates.size && rowDates.all { it in from..to })
        }
        val days = linkedMapOf<LocalDate, OwnDay>()
        val issues = mutableListOf<String>()
        // If row 2 fails, "items[2]." plus its diagnostic is added to issues, and the other rows
        // still land in days.
        rows.forEachIndexed { rowIndex, row ->
            try {
                val day = parseDay(row, zone, from, to)
                // The linked map keeps the days in response order.
                days[day.date] = day
            } catch (error: Exception) {
                issues += "items[$rowIndex].${diagnostic(error)}"
            }
        }
        return HistoryRead(days, issues)
    }

    private fun parseDay(
        o: JSONObject,
        responseZone: ZoneId,
        requestedFrom: LocalDate,
        requestedTo: LocalDate,
    ): OwnDay {
        val day = field(o, "work_date") {
            LocalDate.parse(o.getString("work_date")).also { require(it in requestedFrom..requestedTo) }
        }
        // Every row must use the same zone as the response, because event times are checked in
        // that zone.
        field(o, "timezone") { require(ZoneId.of(o.getString("timezone")) == responseZone) }
        val s = field(o, "schedule") { o.getJSONObject("schedule") }
        val kind = scheduled(s, "kind") { s.getString("kind").also { require(it in setOf("shift", "off", "leave", "none")) } }
        val inEvent = event(o, responseZone, "in")
        val outEvent = event(o, responseZone, "out")
        // complete must be true exactly when both events are present; a check-in without a
        // check-out needs false.
        field(o, "complete") { require(Wire.flag(o.get("complete")) == (inEvent != null && outEvent != null)) }
        val status = field(o, "status") { o.getString("status").also { require(it in statuses) } }
        val late = field(o, "late_minutes") {
            // The key must exist but may be null, and the value must fit in an Int because it is
            // narrowed with toInt below.
            require(o.has("late_minutes"))
            if (o.isNull("late_minutes")) null else Wire.long(o, "late_minutes").also { require(it <= Int.MAX_VALUE) }
        }
        val duration = field(o, "duration_seconds") {
            require(o.has("duration_seconds"))
            if (o.isNull("duration_seconds")) null else Wire.long(o, "duration_seconds")
        }
        // Only the number of corrections is kept, not their contents.
        val correctionCount = field(o, "corrections") { o.getJSONArray("corrections").length() }
        val hasTrustedCorrection = field(o, "has_approved_correction") { Wire.flag(o.get("has_approved_correction")) }
        return OwnDay(
            day,
            kind,
            scheduled(s, "shift_name") { Wire.optional(s, "shift_name") },
            scheduled(s, "start_time") {
                // start_time and end_time must be present as keys; a null value means no time.
                require(s.has("start_time"))
                if (s.isNull("start_time")) null else Wire.time(s.getString("start_time"))
            },
            scheduled(s, "end_time") {
                require(s.has("end_time"))
                if (s.isNull("end_time")) null else Wire.time(s.getString("end_time"))
            },
            inEvent != null,
            outEvent != null,
            inEvent,
            outEvent,
            status,
            field(o, "status_label") { Wire.text(o, "status_label") },
            late?.toInt(),
            scheduled(s, "overnight") { Wire.flag(s.get("overnight")) },
            scheduled(s, "late_tolerance_min") { Wire.long(s, "late_tolerance_min") },
            duration,
            hasTrustedCorrection,
            correctionCount,
            field(o, "past_absent_cutoff") {
                // A missing key reads as false.
                if (o.has("past_absent_cutoff")) Wire.flag(o.get("past_absent_cutoff")) else false
            },
            field(o, "absent_cutoff_min") {
                // org.json's isNull is also true for an absent key, so a missing absent_cutoff_min
                // gives null.
                if (o.isNull("absent_cutoff_min")) null else Wire.long(o, "absent_cutoff_min")
            },
            field(o, "auto_checkout") {
                if (o.has("auto_checkout")) Wire.flag(o.get("auto_checkout")) else false
            },
            field(o, "auto_reason") { Wire.optional(o, "auto_reason") },
            AttendanceSession.historyNotes(o),
        )
    }

    /**
     * The key must be present; an explicit null means no event for that side.
     */
    private fun event(o: JSONObject, responseZone: ZoneId, key: String): AttendanceEvent? = field(o, key) {
        require(o.has(key))
        if (o.isNull(key)) {
            null
        } else {
            val event = o.getJSONObject(key)
            val instant = field(event, "at_utc", "$key.at_utc") {
                OffsetDateTime.parse(event.getString("at_utc")).toInstant()
            }
            // The instant is shown in the response zone, which the "time" field must then match.
            val local = instant.atZone(responseZone)
            field(event, "time", "$key.time") {
                // "time" must equal the local HH:mm, e.g. at_utc "…T01:30Z" in Asia/Jakarta must
                // read "08:30".
                require(Wire.time(event.getString("time")) == local.format(DateTimeFormatter.ofPattern("HH:mm")))
            }
            // When the event carries a work zone, the same instant is also given in that zone,
            // together with its label.
            val zone = WorkZone.parse(event)
            val note = AttendanceNote.read(event)
                ?: AttendanceNote.read(o, if (key == "in") "ket_in" else "ket_out")
            val id = field(event, "event_id", "$key.event_id") { Wire.long(event, "event_id", 1L) }
            val flag = field(event, "flag", "$key.flag") { Wire.text(event, "flag") }
            AttendanceEvent(
                id,
                instant,
                local,
                flag,
                zone?.let { instant.atZone(it.zone) },
                zone?.label,
                note,
            )
        }
    }
}
