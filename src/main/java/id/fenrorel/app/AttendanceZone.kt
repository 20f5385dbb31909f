/*
 * Turns server attendance JSON into display strings for the work timezone: wall() picks the local
 * time, label() the short zone tag, and the text builders join them, giving null (or the caller's
 * raw text) when either is missing. Other helpers expose the server's timezone warning, the
 * phone's region zone id, and a hint when the phone's offset differs from the work zone.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Formats attendance instants in the staff's work timezone ([at_local] + [tz_label]).
 * Never falls back to the phone clock when the server omitted the fields.
 */
object AttendanceZone {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")
    private val local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * MMM yields Indonesian month abbreviations because of the id-ID locale.
     */
    private val full = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm:ss", Locale("id", "ID"))

    /**
     * Only string values count, and the trimmed label must be 1 to 8 characters, so a blank or
     * over-long label gives null.
     */
    fun label(json: JSONObject?, key: String = "tz_label"): String? {
        val raw = json?.opt(key) as? String ?: return null
        return raw.trim().takeIf { it.length in 1..8 }
    }

    fun wall(
        json: JSONObject?,
        localKey: String = "at_local",
        isoKey: String = "at_iso",
    ): LocalDateTime? {
        // The local field wins, and the ISO field is read only when the local one is absent or
        // fails to parse.
        if (json == null) return null
        (json.opt(localKey) as? String)?.trim()?.let { s ->
            runCatching { LocalDateTime.parse(s, local) }.getOrNull()?.let { return it }
        }
        (json.opt(isoKey) as? String)?.trim()?.let { s ->
            runCatching {
                // The wall time keeps the string's own offset, so 08:00+07:00 stays 08:00 instead
                // of shifting to the phone zone.
                OffsetDateTime.parse(s).toLocalDateTime()
            }.getOrNull()?.let { return it }
        }
        return null
    }

    fun clockText(
        json: JSONObject?,
        localKey: String = "at_local",
        labelKey: String = "tz_label",
        isoKey: String = "at_iso",
    ): String? {
        val t = wall(json, localKey, isoKey) ?: return null
        // Without a label the result is null, never a bare time.
        val tz = label(json, labelKey) ?: return null
        return "${t.format(clock)} $tz"
    }

    fun stampText(json: JSONObject?): String? {
        val t = wall(json) ?: return null
        val tz = label(json) ?: return null
        return "${t.format(full)} $tz"
    }

    fun sessionText(json: JSONObject?, localKey: String, raw: String?, labelKey: String = "tz_label"): String? {
        // The ISO fallback looks up a key named "-", so the time normally comes from localKey
        // alone.
        val t = wall(json, localKey, "-")
        // A missing custom label falls back to the default tz_label key.
        val tz = label(json, labelKey) ?: label(json)
        if (t == null || tz == null) return raw
        return "${t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))} $tz"
    }

    /**
     * The warning is trimmed, treated as absent when blank, and capped at 240 characters.
     */
    fun warning(json: JSONObject?): String? =
        (json?.opt("tz_warning") as? String)?.trim()?.takeIf { it.isNotEmpty() }?.take(240)

    /**
     * Only region ids such as Asia/Jakarta pass; UTC, Etc/ and SystemV/ ids give null.
     */
    fun deviceTz(zone: ZoneId = ZoneId.systemDefault()): String? =
        zone.id.takeIf { it.contains('/') && !it.startsWith("Etc/") && !it.startsWith("GMT") && !it.startsWith("SystemV/") }

    /** Non-null when phone offset differs from work zone (informational only; does not change stamps). */
    fun deviceHint(
        work: WorkZone?,
        device: ZoneId = ZoneId.systemDefault(),
        now: Instant = Instant.now(),
    ): String? {
        if (work == null) return null
        val devOff = runCatching { device.rules.getOffset(now) }.getOrNull() ?: return null
        val workOff = work.zone.rules.getOffset(now)
        // Offsets are compared at now, so different zones that share an offset give no hint.
        if (devOff == workOff) return null
        return "Jam ponsel berbeda dengan zona kerja Anda (${work.label}). " +
            "Jam absen dihitung memakai ${work.label}."
    }
}
