/*
 * Reads a flexible check-in schedule out of today's JSON and turns the server's flex rejection
 * codes into user-facing text. parse takes the "schedule" object and its "flex" object, checks the
 * window times with CLOCK and the label with safe, and builds an AttendanceFlex. rejection later
 * takes that instance, or null, to fill in the window when the server's own message can't be used.
 * dot turns the stored HH:mm form into the dotted form used in every generated string.
 */
package id.fenrorel.app

import org.json.JSONObject

/**
 * Absen masuk fleksibel: karyawan memilih sendiri kapan ia masuk dalam jendela tertentu.
 */
data class AttendanceFlex(
  val label: String,
  // Jendela absen masuk, `HH:mm`.
  val inStart: String,
  val inEnd: String,
  // Jam kerja dari jadwal, `null` bila tidak ada.
  val start: String?,
  val end: String?,
) {
  /**
   * Jam kerja siap baca (`Jam kerja: 09.00 – 18.00`, `Masuk mulai 07.00`), atau `null` kalau jam mulai
   * tidak ada.
   */
  val hours: String?
    get() = when {
      // When both times are present the result is a range: start "09:00" and end "18:00" give "Jam
      // kerja: 09.00 – 18.00". An end without a start gives null.
      start != null && end != null -> "Jam kerja: ${dot(start)} – ${dot(end)}"
      start != null -> "Masuk mulai ${dot(start)}"
      else -> null
    }

  companion object {
    /** Kode penolakan server untuk absen masuk fleksibel. */
    const val TOO_EARLY = "FLEX_TOO_EARLY"
    const val TOO_LATE = "FLEX_TOO_LATE"

    private const val MAX_LABEL = 160
    private const val MAX_MESSAGE = 240

    /**
     * In rejection, any code in this set other than TOO_EARLY gets the too-late wording from the
     * else branch.
     */
    val CODES = setOf(TOO_EARLY, TOO_LATE)

    /**
     * Hours run 00–23 and minutes 00–59, with optional seconds. matches needs the whole string to
     * fit, so "9:00" and "24:00" are rejected.
     */
    private val CLOCK = Regex("""([01][0-9]|2[0-3]):[0-5][0-9](:[0-5][0-9])?""")

    // Jam `HH:mm` atau `HH:mm:ss`, dikembalikan sebagai `HH:mm`.
    private fun clock(j: JSONObject, key: String): String? {
      // Non-string values, numbers included, count as missing.
      val v = j.opt(key) as? String ?: return null
      if (!CLOCK.matches(v)) return null
      // Drops the seconds, so "07:30:15" becomes "07:30".
      return v.substring(0, 5)
    }

    fun dot(hhmm: String): String = hhmm.replace(':', '.')

    private fun safe(value: Any?, max: Int, keyword: String): String? {
      val v = (value as? String)?.trim() ?: return null
      // The length is checked after trimming, so a blank string fails as length 0.
      if (v.length !in 1..max) return null
      // Tolak karakter kontrol, termasuk baris baru.
      if (v.any { it.isISOControl() }) return null
      // Teks dari server hanya dipakai bila menyebut kata kuncinya.
      if (!v.contains(keyword, ignoreCase = true)) return null
      return v
    }

    /**
     * Jadwal fleksibel hari ini, atau `null` bila jadwal bukan fleksibel atau datanya tidak sah.
     */
    fun parse(today: JSONObject): AttendanceFlex? = runCatching {
      // runCatching is inline, so each early return exits parse itself. Any exception thrown by
      // the JSON calls becomes null.
      val schedule = today.optJSONObject("schedule") ?: return null
      // A "flex" key set to JSON null means the schedule is not flexible.
      if (!schedule.has("flex") || schedule.isNull("flex")) return null
      val flex = schedule.optJSONObject("flex") ?: return null

      // optString returns "" when the key is missing, so only an explicit "flex" mode passes.
      if (flex.optString("mode") != "flex") return null

      val inStart = clock(flex, "in_start") ?: return null
      val inEnd = clock(flex, "in_end") ?: return null

      // The server label is used only if it fits in 160 chars and contains "Fleksibel" in any
      // case. Otherwise the label is built from the window, e.g. "Fleksibel · masuk 07.00–10.00".
      val label = (safe(flex.opt("label"), MAX_LABEL, "Fleksibel")
        ?: "Fleksibel · masuk ${dot(inStart)}–${dot(inEnd)}")

      AttendanceFlex(
        label = label,
        inStart = inStart,
        inEnd = inEnd,
        start = clock(schedule, "start"),
        end = clock(schedule, "end"),
      )
    }.getOrNull()

    /**
     * Pesan penolakan absen masuk fleksibel, atau `null` bila `code` bukan kode fleksibel.
     */
    fun rejection(code: String, json: JSONObject, flex: AttendanceFlex?): String? {
      if (code !in CODES) return null
      // "error" wins over "message". Both must pass the same checks as the label, using the
      // keyword "fleksibel".
      val message = safe(json.opt("error"), MAX_MESSAGE, "fleksibel")
        ?: safe(json.opt("message"), MAX_MESSAGE, "fleksibel")
      if (message != null) return message

      // window is null when no schedule could be parsed.
      val window = flex?.let { "${dot(it.inStart)}–${dot(it.inEnd)}" }
      return when (code) {
        // With inStart "07:00" and inEnd "10:00", this gives "…dibuka pukul 07.00 (jendela
        // 07.00–10.00)."
        TOO_EARLY ->
          if (flex != null) "Absen masuk fleksibel dibuka pukul ${dot(flex.inStart)} (jendela $window)."
          else "Absen masuk fleksibel belum dibuka. Periksa jendela masuk di jadwal Anda."
        else ->
          if (window != null) "Jendela absen masuk fleksibel $window sudah lewat. Hubungi atasan/HR untuk koreksi."
          else "Jendela absen masuk fleksibel sudah lewat. Hubungi atasan/HR untuk koreksi."
      }
    }
  }
}
