/*
 * Builds an attendance summary from a server reply and rejects any reply that is not flagged ok,
 * that covers a different date range, or whose hour total is negative or not finite.
 */
package id.fenrorel.app

import java.time.LocalDate

import org.json.JSONObject

data class ServerAttendanceSummary(val days: Long, val present: Long, val ontime: Long, val late: Long, val absent: Long, val leave: Long, val off: Long, val missingCheckout: Long, val lateMinutes: Long, val hours: Double) {
    companion object {
        fun parse(j: JSONObject, from: LocalDate, to: LocalDate): ServerAttendanceSummary {
            // The ok flag must be the Boolean true, so a string "true" fails the check.
            require(j.opt("ok") == true && LocalDate.parse(j.getString("from")) == from && LocalDate.parse(j.getString("to")) == to)
            val c = j.getJSONObject("counts"); val h = c.getDouble("jam_kerja"); require(h.isFinite() && h >= 0)
            fun n(k: String) = Wire.long(c, k)
            val value = ServerAttendanceSummary(n("hari"), n("hadir"), n("tepat_waktu"), n("terlambat"), n("tidak_hadir"), n("cuti"), n("libur"), n("belum_pulang"), n("menit_terlambat"), h)
            // Present, on-time and late counts are each checked against days. The other counts are
            // not.
            require(value.present <= value.days && value.ontime <= value.days && value.late <= value.days)
            return value
        }
    }
}
