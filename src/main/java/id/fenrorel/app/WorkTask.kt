package id.fenrorel.app

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

data class WorkTask(
    val id: Long,
    val employee: Long?,
    val title: String,
    val date: LocalDate,
    val start: String?,
    val end: String?,
    val status: String,
    val label: String,
    val mode: String,
    val raw: JSONObject,
) {
    /**
     * Reporting needs two-way mode and a status that is not yet done or confirmed.
     */
    val canReport: Boolean get() = mode == "dua_arah"
            && status in setOf("pending", "seen", "in_progress", "rejected")
    /**
     * Only a JSON boolean true counts; the string "true" or 1 does not.
     */
    val ownTask: Boolean get() = raw.opt("buatan_sendiri") == true
    val canEditOwn: Boolean get() = raw.opt("bisa_ubah_sendiri") == true
    // Jam tugas mandiri hanya boleh diubah pada hari tugas selama belum selesai.
    fun canEditOwnTime(today: LocalDate): Boolean = ownTask && date == today && status in setOf(
        "pending", "seen", "in_progress")
    // Terkunci bila kelayakan.boleh bernilai false; tugas mandiri tidak pernah mengunci.
    fun startLocked(): Boolean = !ownTask && raw.optJSONObject("kelayakan")
        ?.opt("boleh") == false
    // Jam efektif: jadwal dari API menggantikan jam resmi bila ada.
    val effectiveStart: String? get() = raw.clock("jadwal_mulai") ?: start
    val effectiveEnd: String? get() = raw.clock("jadwal_selesai") ?: end
    // Dilacak hanya bila track_location aktif dan status seen/in_progress.
    val tracking: Boolean get() = raw.opt("track_location") == true
        && status in setOf("seen", "in_progress")

    companion object {
        // Unlike time() in parse, an unreadable clock yields null instead of throwing. Both keep
        // HH:mm, so "08:00:30" becomes "08:00".
        private fun JSONObject.clock(key: String): String? = label(key, fallback = "").takeIf { it.isNotBlank() }
            ?.runCatching { LocalTime.parse(this).toString().take(5) }?.getOrNull()

        fun parse(j: JSONObject): WorkTask {
            // A time that is present but malformed fails the whole parse.
            fun time(key: String): String? = j.label(key, fallback = "").takeIf { it.isNotBlank() }
                ?.let { LocalTime.parse(it).toString().take(5) }

            val id = IChatContract.id(j.opt("id")) ?: error("task.id")
            // Title must be 1 to 160 characters and not blank.
            val title = j.getString("title").also { require(it.isNotBlank() && it.length <= 160) }
            val date = LocalDate.parse(j.getString("task_date"))
            val status = j.getString("status").also {
                require(it in setOf("pending", "seen", "in_progress", "done", "confirmed", "rejected"))
            }
            val mode = j.getString("mode").also { require(it in setOf("satu_arah", "dua_arah")) }
            return WorkTask(
                id,
                IChatContract.id(j.opt("employee_id")),
                title,
                date,
                time("start_time"),
                time("end_time"),
                status,
                j.label("status_label", fallback = status),
                mode,
                JSONObject(j.toString()),
            )
        }
    }
}
