package id.fenrorel.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

data class AttendancePolicy(
  val rules: LocationRules,
  val date: LocalDate,
  val timezone: ZoneId,
  val unsupported: List<String>,
  val receivedAt: Long,
  val checkoutRules: LocationRules = rules,
  val source: String = "company",
  val dutyLabel: String? = null,
  val workZone: WorkZone? = null,
) {
  companion object {
    /**
     * Entries whose lat or lng is missing or null are skipped rather than failing the parse, and a
     * missing or null id becomes 0.
     */
    private fun places(a: JSONArray) = (0 until a.length()).mapNotNull { index ->
      val p = a.getJSONObject(index)
      if (p.isNull("lat") || p.isNull("lng")) null else
      LocationRules.Place(
        if (p.isNull("id")) 0 else p.getLong("id"), p.getString("name"),
        p.getDouble("lat"), p.getDouble("lng"), p.getDouble("radius_m"),
        Wire.optional(p, "address"),
      )
    }

    fun parse(j: JSONObject, now: Long): AttendancePolicy {
      val source = j.getString("source")
      require(source in setOf("company", "daily_duty"))
      val mode = j.getString("mode")
      require(mode in setOf("office", "off", "field", "free"))
      // Because `in` binds tighter than `==`, an "enforced" value, if present, must be exactly
      // true for office or field and false otherwise; for example, mode "free" with enforced=true
      // is rejected.
      require(!j.has("enforced") || j.opt("enforced") == mode in setOf("office", "field")) {
        "Kebijakan radius tidak konsisten."
      }
      val split = j.has("checkin_locations") || j.has("checkout_locations")
      // Without separate check-in/check-out lists, only company policies in office or off mode are
      // accepted.
      require(split || source == "company" && mode in setOf("office", "off"))
      val inPlaces = places(j.getJSONArray(if (split) "checkin_locations" else "locations"))
      val outPlaces = if (split) places(j.getJSONArray("checkout_locations")) else inPlaces
      // same_place_checkout is read only for split policies, and then both lists must match in
      // order on lat, lng and radius, while names and ids may differ.
      if (split && j.getBoolean("same_place_checkout"))
        require(inPlaces.map { listOf(it.lat, it.lng, it.radius) }
          == outPlaces.map { listOf(it.lat, it.lng, it.radius) })
      val notImplemented = j.getJSONArray("not_implemented")
      // Check-in and check-out rules share mode, policy_version and max_accuracy_m, so only their
      // place lists differ.
      fun rules(mode: String, places: List<LocationRules.Place>) = LocationRules(
        mode, j.getString("policy_version"), j.getDouble("max_accuracy_m"), places,
      )
      // receivedAt is stamped with the caller's now, which isCurrent later measures against.
      return AttendancePolicy(
        rules(mode, inPlaces), LocalDate.parse(j.getString("date")),
        ZoneId.of(j.getString("timezone")),
        (0 until notImplemented.length()).map { notImplemented.getString(it) },
        now, rules(mode, outPlaces),
        source,
        dutyLabel = BusinessRecords.optional(j, "duty_label"),
        workZone = WorkZone.parse(j),
      )
    }

    /** Builds a policy from a detail response's `where` map with separate
     *  check-in and check-out locations, then parses it like a regular policy. */
    fun fromDetail(j: JSONObject, timezone: ZoneId, now: Long): AttendancePolicy {
      val where = j.getJSONObject("where")
      // Copying through toString lets the puts below leave the caller's `where` object untouched.
      val synth = JSONObject(where.toString())
        .put("date", j.getString("date"))
        .put("timezone", timezone.id)
        .put("checkin_locations", where.getJSONArray("checkin"))
        .put("checkout_locations", where.getJSONArray("checkout"))
        .put("not_implemented", JSONArray())
      // Timezone keys from the outer response fill in only where `where` lacks them, so values
      // inside `where` win.
      for (key in listOf("tz", "tz_label", "tz_offset_min", "tz_source"))
        if (!synth.has(key) && j.has(key)) synth.put(key, j.get(key))
      // parse still requires source, mode, policy_version and max_accuracy_m, so they must come
      // from `where` or the outer response.
      return parse(synth, now)
    }
  }

  /**
   * Any action other than the four accepted names throws IllegalStateException.
   */
  fun forAction(action: String) = when (action) {
    "check-in", "in" -> rules
    "check-out", "out" -> checkoutRules
    else -> error("Unknown attendance action")
  }

  // Valid only within two minutes of receipt and on the policy's own date.
  fun isCurrent(serverTime: Instant?, now: Long) = serverTime != null &&
    now - receivedAt in 0..120_000 &&
    serverTime.atZone(timezone).toLocalDate() == date

  /** Narrows the check-in rules to the single selected location, if any.
   *  Throws on any response that is not ok=true + date == the checked date. */
  fun assigned(j: JSONObject): AttendancePolicy {
    require(j.opt("ok") == true && j.getString("date") == date.toString())
    // A response without "selected" leaves the policy unchanged.
    val selected = j.optJSONObject("selected") ?: return this
    val id = selected.getLong("location_id")
    // single throws if no option, or more than one, has the selected id.
    val p = records(j, "options").single { it.getLong("id") == id }
    val place = LocationRules.Place(
      id, p.getString("name"), p.getDouble("lat"), p.getDouble("lng"),
      p.getDouble("radius_m"), label(p, arrayOf("address"), ""),
    )
    // checkoutRules was fixed at construction, so copy keeps the original check-out places.
    return copy(rules = LocationRules(rules.mode, rules.version, rules.maxAccuracy, listOf(place)))
  }
}
