package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Draf formulir layar ([TASK]/[FSM]) yang disimpan sebagai JSON dan dipulihkan
 * lewat [CaptureRestore].
 *
 * @property company perusahaan (tenant) pemilik draf.
 * @property user pengguna di dalam perusahaan itu.
 * @property screen [TASK] atau [FSM].
 * @property id id layar.
 * @property photos nama foto yang disimpan.
 * @property pending nama foto yang tertunda.
 * @property date `yyyy-MM-dd`.
 * @property kind kunci yang lolos [KEY].
 * @property langkah kunci yang lolos [KEY].
 * @property checks nama → dicentang.
 * @property savedAt waktu simpan, dipakai [CaptureRestore.draftFresh].
 */
data class BioDraft(
    val company: Long,
    val user: Long,
    val screen: String,
    val id: Long,
    val team: Boolean = false,
    val date: String? = null,
    val note: String = "",
    val photos: List<String> = emptyList(),
    val pending: List<String> = emptyList(),
    val kind: String? = null,
    val langkah: String? = null,
    val checks: Map<String, Boolean> = emptyMap(),
    val savedAt: Long = 0
) {
    /** Seluruh nama foto. */
    fun names(): List<String> = photos + pending

    /**
     * Tandai satu foto tertunda. Hanya nama foto yang lolos
     * [CaptureRestore.photoName] dan belum tercatat.
     */
    fun withPending(name: String): BioDraft =
        if (CaptureRestore.photoName(name) && name !in pending) copy(pending = pending + name) else this

    /** @return JSON satu baris. */
    fun toJson(): String = JSONObject()
        .put("company", company)
        .put("user", user)
        .put("screen", screen)
        .put("id", id)
        .put("team", team)
        .put("date", date ?: "")
        .put("note", CaptureRestore.clampNote(note))
        .put("photos", JSONArray(photos))
        .put("pending", JSONArray(pending))
        .put("kind", kind ?: "")
        .put("langkah", langkah ?: "")
        .put("checks", JSONObject().apply { checks.forEach { (k, v) -> put(k, v) } })
        .put("savedAt", savedAt)
        .toString()

    companion object {
        const val TASK = "task"

        const val FSM = "fsm"

        // Checks only the shape, so an empty date reads back as null, but an impossible date such
        // as 2024-13-99 still passes.
        private val DATE = Regex("""^\d{4}-\d{2}-\d{2}$""")

        // Between 1 and 64 characters with no control characters, so the empty string that toJson
        // writes for a null kind or langkah reads back as null.
        internal val KEY = Regex("""^[^\p{Cntrl}]{1,64}$""")

        /** Batas jumlah checks yang dibaca. */
        private const val MAX_CHECKS = 100

        /**
         * @param raw JSON dari [toJson].
         * @return draf yang tervalidasi (nama foto lolos [CaptureRestore.photoName],
         * note di-clamp ulang), atau null bila cacat.
         */
        fun parse(raw: String?): BioDraft? {
            // The length cap is checked before any parsing work.
            if (raw.isNullOrBlank() || raw.length > 64_000) return null
            // The inline runCatching turns any JSON error, such as a missing or wrongly typed
            // required field, into null, and the returns inside it leave parse directly.
            return runCatching {
                val j = JSONObject(raw)
                val screen = j.getString("screen").takeIf { it == TASK || it == FSM } ?: return null
                val company = j.getLong("company")
                val user = j.getLong("user")
                val id = j.getLong("id")
                // Zero and negative values are rejected as well as absent ones.
                if (company <= 0 || user <= 0 || id <= 0) return null
                // Check keys failing KEY are skipped and at most 100 are kept. Missing team,
                // savedAt or check values read as false or 0.
                BioDraft(
                    company = company,
                    user = user,
                    screen = screen,
                    id = id,
                    team = j.optBoolean("team"),
                    date = j.optString("date").takeIf { DATE.matches(it) },
                    note = CaptureRestore.clampNote(j.optString("note")),
                    photos = j.parseNames("photos"),
                    pending = j.parseNames("pending"),
                    kind = j.optString("kind").takeIf { KEY.matches(it) },
                    langkah = j.optString("langkah").takeIf { KEY.matches(it) },
                    checks = j.optJSONObject("checks")?.let { o ->
                        o.keys().asSequence().filter { k -> KEY.matches(k) }
                            .take(MAX_CHECKS).associateWith { o.optBoolean(it) }
                    } ?: emptyMap(),
                    savedAt = j.optLong("savedAt")
                )
            }.getOrNull()
        }

        private fun JSONObject.parseNames(key: String): List<String> {
            val a = optJSONArray(key) ?: return emptyList()
            // Only the first 10 entries are read, before filtering, so bad names or duplicates
            // among them leave fewer than 10.
            return (0 until a.length().coerceAtMost(10))
                .mapNotNull { i -> a.optString(i).takeIf(CaptureRestore::photoName) }
                .distinct()
        }

        /** Apakah draf ini cocok dengan scope dan masih segar. */
        fun usable(d: BioDraft?, company: Long, user: Long, now: Long): Boolean =
            d != null && CaptureRestore.scopeMatches(d.company, d.user, company, user) &&
                CaptureRestore.draftFresh(d.savedAt, now)
    }
}
