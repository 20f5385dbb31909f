package id.fenrorel.app

import java.util.Locale
import kotlin.math.absoluteValue

import org.json.JSONArray
import org.json.JSONObject

/** Checklist Bukti: daftar jenis, validasi lokal, body, dan gerbang "wajib sebelum selesai". */
object FsmBukti {
    const val SERIAL = "serial_number"
    const val PING = "log_ping"
    const val GPS = "timestamp_gps"
    const val CATATAN = "catatan_teknis"
    const val TTD = "ttd_pic"

    val JENIS = listOf(SERIAL, PING, GPS, CATATAN, TTD)
    fun label(jenis: String): String = when (jenis) {
        SERIAL -> "Nomor seri (S/N)"
        PING -> "Log ping"
        GPS -> "Stempel waktu + GPS"
        CATATAN -> "Catatan teknis"
        TTD -> "TTD PIC gerai"
        else -> jenis
    }

    // batas panjang teks per jenis
    val MAX = mapOf(SERIAL to 160, PING to 8000, CATATAN to 2000)

    // Metadata capture yang bukan isian checklist.
    val META_KEYS = setOf("latitude", "longitude", "accuracy", "captured_at", "langkah_key")

    // Sentinel langkah_key untuk bukti di luar langkah checklist.
    const val LANGKAH_TIKET = "_tiket"
    /**
     * Lowercase letters, digits and underscore, 1–64 characters. LANGKAH_TIKET matches this
     * pattern.
     */
    private val LANGKAH = Regex("[a-z0-9_]{1,64}")

    fun isian(a: JSONArray?): List<FsmBuktiIsian> = objs(a).mapNotNull { o ->
        val k = o.str("langkah_key"); val j = o.str("jenis")
        if (!LANGKAH.matches(k) || j !in JENIS) return@mapNotNull null
        // Entries with an invalid key or unknown jenis are dropped. nilai is cut to 8000
        // characters, and an evidence_id of 0 or less becomes null.
        FsmBuktiIsian(k, j, o.str("nilai").take(8000), o.longOrNull("evidence_id")?.takeIf { it > 0 },
            o.dbl("latitude"), o.dbl("longitude"), o.str("dibuat_at").ifBlank { null })
    }

    fun syarat(o: JSONObject?): FsmSyarat? {
        if (o == null) return null
        val wajib = objs(o.optJSONArray("bukti_wajib")).mapNotNull { r ->
            val k = r.str("langkah_key"); val j = r.str("jenis")
            if (LANGKAH.matches(k) && j in JENIS) FsmBuktiSyarat(k, j) else null
        }.distinct()
        // Only JSON true or the integer 1 switches the TTD requirement on. Anything else,
        // including the string "true", counts as false.
        return FsmSyarat(o.opt("ttd_pic_wajib") == true || o.opt("ttd_pic_wajib") == 1,
            o.longOrNull("target_sla_menit")?.toInt()?.takeIf { it > 0 }, wajib)
    }

    /** Bukti wajib yang belum terisi (tanpa nilai, evidence, maupun koordinat lengkap). */
    fun kurang(d: FsmDetail): List<FsmBuktiSyarat> {
        // Without syarat nothing is required, so the list is empty.
        val sy = d.syarat ?: return emptyList()
        // A bukti counts as filled by text, an evidence id, or both coordinates. A lone latitude
        // or longitude does not count.
        val ada = d.bukti.filter { it.nilai.isNotBlank() || it.evidenceId != null || (it.lat != null && it.lng != null) }
            .map { it.langkahKey to it.jenis }.toSet()
        return sy.buktiWajib.filter { (it.langkahKey to it.jenis) !in ada }
    }

    /** True = tenor mewajibkan TTD PIC (`ttd_pic_wajib`) tetapi belum ada bukti `ttd_pic` dengan evidence. */
    fun ttdPicKurang(d: FsmDetail): Boolean {
        // Without syarat, TTD is never reported as missing.
        val sy = d.syarat ?: return false
        if (!sy.ttdPicWajib) return false
        // Only an evidence id satisfies TTD. Text or coordinates on a ttd_pic entry do not.
        return d.bukti.none { it.jenis == TTD && it.evidenceId != null }
    }

    /** Langkah pemilik syarat `ttd_pic`; bila tidak ada, jatuh ke [LANGKAH_TIKET]. */
    fun ttdLangkah(d: FsmDetail): String =
        d.syarat?.buktiWajib?.firstOrNull { it.jenis == TTD }?.langkahKey ?: LANGKAH_TIKET

    /** Tampilkan widget tanda tangan PIC? Hanya bila tenor menetapkan TTD (`ttd_pic_wajib`
     *  atau ada syarat `ttd_pic`). */
    fun ttdPerluIsian(d: FsmDetail): Boolean {
        val sy = d.syarat ?: return false
        return sy.ttdPicWajib || sy.buktiWajib.any { it.jenis == TTD }
    }

    /** Bukti boleh disimpan? Hanya di onsite_working / revision_required. */
    fun canSave(d: FsmDetail): Boolean = d.ticket.status in STATES

    /** True bila server sudah mengirim data bukti dan aksinya didukung (bukan [unsupported]). */
    fun visible(d: FsmDetail, unsupported: Boolean): Boolean = d.buktiDikirim && !unsupported

    // status tempat bukti boleh disimpan
    val STATES = setOf("onsite_working", "revision_required")

    /** Isian bukti untuk pasangan langkah + jenis, atau null. */
    fun isianFor(d: FsmDetail, langkah: String, jenis: String): FsmBuktiIsian? =
        d.bukti.firstOrNull { it.langkahKey == langkah && it.jenis == jenis }

    /** Jenis bukti untuk langkah: dari checklist, syarat wajib, dan isian yang sudah ada. */
    fun jenisFor(d: FsmDetail, langkah: String): List<String> {
        val dariChecklist = d.kerja?.checklist?.firstOrNull { it.key == langkah }?.bukti ?: emptyList()
        val dariSyarat = (d.syarat?.buktiWajib ?: emptyList()).filter { it.langkahKey == langkah }.map { it.jenis }
        val dariIsian = d.bukti.filter { it.langkahKey == langkah }.map { it.jenis }
        // distinct keeps first occurrences, so the order is checklist, then syarat, then isian.
        return (dariChecklist + dariSyarat + dariIsian).distinct()
    }

    /** [jenisFor] tanpa `ttd_pic`. */
    fun jenisIsian(d: FsmDetail, langkah: String): List<String> =
        jenisFor(d, langkah).filter { it != TTD }

    /** True bila pasangan langkah + jenis termasuk bukti wajib. */
    fun wajib(d: FsmDetail, langkah: String, jenis: String): Boolean =
        d.syarat?.buktiWajib?.any { it.langkahKey == langkah && it.jenis == jenis } == true

    /** Bangun dan validasi body satu isian bukti. */
    fun body(
        langkah: String, jenis: String, nilai: String? = null, evidenceId: Long? = null,
        lat: Double? = null, lng: Double? = null
    ): JSONObject {
        require(LANGKAH.matches(langkah)) { "Langkah tidak sah." }
        require(jenis in JENIS) { "Jenis bukti tidak sah." }
        val o = JSONObject().put("langkah_key", langkah).put("jenis", jenis)
        when (jenis) {
            // TTD ignores nilai and coordinates, and the evidence id must be positive.
            TTD -> o.put("evidence_id", evidenceId?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("Tanda tangan PIC belum diunggah."))
            GPS -> {
                require(lat != null && lng != null && lat.isFinite() && lng.isFinite() &&
                    lat in -90.0..90.0 && lng in -180.0..180.0) { "Lokasi GPS wajib ada." }
                o.put("latitude", lat).put("longitude", lng)
                // For GPS, the text is optional and is cut to 160 characters without error, unlike
                // the other kinds, which reject overlong text.
                nilai?.trim()?.takeIf { it.isNotEmpty() }?.let { o.put("nilai", it.take(160)) }
            }
            else -> {
                // CRLF is folded to LF before the length check, so each line break counts as one
                // character.
                val x = (nilai ?: "").replace("\r\n", "\n").trim()
                require(x.isNotEmpty()) { "${label(jenis)} wajib diisi." }
                // getValue cannot throw here, because this branch only sees SERIAL, PING and
                // CATATAN, which all have a limit in MAX.
                require(x.length <= MAX.getValue(jenis)) { "${label(jenis)} maksimal ${MAX.getValue(jenis)} karakter." }
                // A serial rejects every control character, newline and tab included. Other text
                // kinds allow newline and tab.
                if (jenis == SERIAL) require(x.none { it.isISOControl() }) { "Nomor seri tidak boleh berisi baris baru." }
                else require(x.none { it.isISOControl() && it != '\n' && it != '\t' }) { "${label(jenis)} berisi karakter tidak sah." }
                o.put("nilai", x)
            }
        }
        return o
    }

    /** Body `ttd_pic` dengan referensi antrean sebagai evidence_id. */
    fun ttdBodyRef(langkah: String, ref: String): JSONObject {
        require(LANGKAH.matches(langkah) && FsmQueue.isRef(ref))
        // Here evidence_id carries the queue reference string, not a numeric server id.
        return JSONObject().put("langkah_key", langkah).put("jenis", TTD).put("evidence_id", ref)
    }

    /** Isian dari `bukti[]` di reply server; null bila tidak ada. */
    fun fromReply(json: JSONObject?): List<FsmBuktiIsian>? = json?.optJSONArray("bukti")?.let { isian(it) }

    /** Deteksi endpoint/aksi bukti yang belum didukung server (404/ACTION_UNKNOWN/BUKTI_UNAVAILABLE). */
    fun unsupported(status: Int, json: JSONObject?): Boolean {
        // A missing "kode" defaults to an empty string, so only the status can flag it.
        val k = json?.optString("kode") ?: ""
        return status == 404 || k == "ACTION_UNKNOWN" || k == "BUKTI_UNAVAILABLE"
    }

    /** Label bukti yang kurang: `label` bila ada, lalu label jenis (+ langkah), terakhir `key`. */
    fun missingLabel(v: JSONObject): String {
        // The text "null" is treated as absent, the same as blank.
        v.optString("label").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        val jenis = v.optString("jenis")
        val langkah = v.optString("langkah_key")
        if (jenis.isNotBlank() && jenis != "null") {
            return label(jenis) + if (langkah.isNotBlank() && langkah != "null") " ($langkah)" else ""
        }
        // Falls back to an empty string when "key" is absent.
        return v.optString("key")
    }

    /** Metadata bukti: captured_at selalu terkirim; field lokasi ikut hanya bila snapshot segar
     *  (≤ 120 s), non-mock, dan terbaca; langkah_key hanya bila sah. */
    fun evidenceMeta(fix: IspFix?, fixAgeMs: Long, capturedAtUtc: String, langkah: String?): JSONObject {
        val o = JSONObject().put("captured_at", capturedAtUtc)
        // A negative age is rejected along with anything over 120 000 ms. A mock fix never sends a
        // location.
        if (fix != null && fixAgeMs in 0..120_000 && !fix.isMock &&
            fix.lat.isFinite() && fix.lng.isFinite()) {
            o.put("latitude", fix.lat).put("longitude", fix.lng).put("accuracy", fix.accuracy)
        }
        if (langkah != null && LANGKAH.matches(langkah)) o.put("langkah_key", langkah)
        return o
    }

    // ── BAST: gerbang sisi klien dan body.

    /** Daftar label isian BAST yang masih kurang. */
    fun bastKurang(d: FsmDetail, draft: FsmBastDraft, signReady: Boolean): List<String> = buildList {
        if (d.latestEvidence("photo_before") == null) add("Foto sebelum")
        if (d.latestEvidence("photo_after") == null) add("Foto sesudah")
        if (d.latestEvidence("photo_sn") == null) add("Foto S/N perangkat")
        if (draft.snOld.isBlank()) add("S/N lama")
        if (draft.snNew.isBlank()) add("S/N baru")
        if (draft.signerName.isBlank()) add("Nama penandatangan PIC")
        if (!draft.ujiFungsi) add("Konfirmasi uji fungsi oleh PIC")
        if (draft.csat == null) add("Nilai kepuasan PIC (1–5)")
        if (!signReady) add("Tanda tangan PIC")
    }

    /** Nama penandatangan + role di dalam kurung, maks 160 karakter. */
    fun signerName(draft: FsmBastDraft): String {
        val n = draft.signerName.trim(); val r = draft.signerRole.trim()
        return (if (r.isEmpty()) n else "$n ($r)").take(160)
    }

    /** Body BAST; field opsional yang kosong dihilangkan. */
    fun bastBody(d: FsmDetail, draft: FsmBastDraft, signId: Any): JSONObject {
        // signId must be a positive Long or a valid queue reference. An Int, even a positive one,
        // is rejected.
        require((signId is Long && signId > 0) || (signId is String && FsmQueue.isRef(signId))) {
            "Tanda tangan PIC belum diunggah."
        }
        val before = d.latestEvidence("photo_before")?.id
        val after = d.latestEvidence("photo_after")?.id
        val sn = d.latestEvidence("photo_sn")?.id
        require(before != null && after != null && sn != null) { "Foto sebelum, sesudah dan S/N wajib diunggah dulu." }
        val snOld = draft.snOld.trim(); val snNew = draft.snNew.trim(); val signer = signerName(draft)
        // Checks the raw signer name, because the combined signer text is not empty when only a
        // role is given.
        require(snOld.isNotEmpty() && snNew.isNotEmpty() && draft.signerName.isNotBlank()) {
            "S/N lama, S/N baru dan nama PIC wajib diisi."
        }
        require(snOld.length <= 160 && snNew.length <= 160) { "S/N maksimal 160 karakter." }
        val o = JSONObject().put("sn_old", snOld).put("sn_new", snNew)
            .put("photo_sn_id", sn).put("photo_before_id", before).put("photo_after_id", after)
            .put("sign_id", signId).put("sign_type", "digital").put("signer_name", signer)
        draft.actionTakenEn.trim().takeIf { it.isNotEmpty() }?.let { o.put("action_taken_en", it.take(4000)) }
        // A csat outside 1–5 is dropped from the body. bastKurang only checks that it is not null.
        draft.csat?.takeIf { it in 1..5 }?.let { o.put("csat_score", it) }
        draft.csatComment.trim().takeIf { it.isNotEmpty() }?.let { o.put("csat_comment", it.take(500)) }
        return o
    }

    // ── Navigasi & panggilan

    private val MAPS_HOSTS = setOf("www.google.com", "google.com", "maps.google.com", "maps.app.goo.gl", "goo.gl")

    /** URI navigasi untuk pinpoint tenor. Prioritas `pinpoint_url` HANYA bila host-nya Google
     *  Maps; selain itu `geo:lat,lng` dari koordinat. Null bila tak ada data yang sah. */
    fun navigationUri(site: FsmSite?): String? {
        if (site == null) return null
        site.pinpointUrl?.trim()?.let { url ->
            val m = Regex("^https://([A-Za-z0-9.-]+)(/[^\\s\"'<>]*)?$").find(url)
            if (m != null) {
                val host = m.groupValues[1].lowercase()
                val path = m.groupValues[2]
                if (host in MAPS_HOSTS && url.length <= 500 && (host != "goo.gl" || path.startsWith("/maps")))
                    return url
            }
        }
        val la = site.lat; val ln = site.lng
        if (la == null || ln == null || la.absoluteValue > 90 || ln.absoluteValue > 180) return null
        // Locale.US eksplisit: titik desimal, bukan koma (locale id/de/nl akan membuat geo: rusak).
        fun f(v: Double) = "%.7f".format(Locale.US, v).trimEnd('0').trimEnd('.')
        return "geo:${f(la)},${f(ln)}?q=${f(la)},${f(ln)}"
    }

    /** URI `tel:` dari nomor telepon yang sah; null bila tidak sah. */
    fun dialUri(phone: String): String? {
        val p = phone.trim()
        // The optional "+" plus 6–31 digits, spaces or hyphens makes at most 32 characters. For
        // example, "+62 812-3456" gives "tel:+628123456".
        if (p.isEmpty() || p.length > 32 || !Regex("\\+?[0-9 -]{6,31}").matches(p)) return null
        return "tel:" + p.replace(" ", "").replace("-", "")
    }

    /** Label sisa/lewat SLA dari jumlah detik. */
    fun slaText(seconds: Long?): String? {
        if (seconds == null) return null
        // 3725 s gives "Sisa SLA 1 j 2 m", and -90 s gives "Lewat SLA 1 m". Less than a minute
        // shows as "0 m".
        val s = seconds.absoluteValue; val h = s / 3600; val m = s % 3600 / 60
        val value = (if (h > 0) "$h j " else "") + "$m m"
        return (if (seconds >= 0) "Sisa SLA " else "Lewat SLA ") + value
    }

    // helper
    private fun objs(a: JSONArray?): List<JSONObject> = a?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    } ?: emptyList()

    /**
     * JSON null becomes "" rather than the text "null". Any other value, numbers included, becomes
     * its toString form.
     */
    private fun JSONObject.str(k: String): String = opt(k)?.let { if (it == JSONObject.NULL) "" else it.toString() } ?: ""
    /**
     * Accepts a number or a numeric string. A fractional number is truncated by toLong, so 12.9
     * gives 12.
     */
    private fun JSONObject.longOrNull(k: String): Long? = opt(k)?.let { if (it == JSONObject.NULL) null else (it as? Number)?.toLong() ?: (it as? String)?.toLongOrNull() }
    /** Angka finite atau null. Ditolak: "NaN", "Infinity", "1e400" (→ POSITIVE_INFINITY). */
    private fun JSONObject.dbl(k: String): Double? = opt(k)?.let { v ->
        val n = when (v) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
        n?.takeIf { it.isFinite() }
    }
}
