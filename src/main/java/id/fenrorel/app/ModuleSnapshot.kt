/*
 * Turns a configuration JSON object into a ModuleAccess. It first checks the schema, the company
 * and user context, the timezone and the expiry window. Any failed check throws, so the caller
 * gets no access object at all. Each module and each self-service flag is then read strictly, and
 * only exact matches count.
 */
package id.fenrorel.app

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

object ModuleSnapshot {
    fun parse(j: JSONObject, company: Long, user: Long, now: Long, clientVersion: Int): ModuleAccess {
        require(j.getInt("schema_version") == 1) { "Versi konfigurasi belum didukung aplikasi." }
        require(j.getLong("company_id") == company && j.getLong("user_id") == user) { "Konteks perusahaan tidak sesuai." }
        // The result is discarded: this only makes an unknown zone ID throw and reject the
        // snapshot.
        ZoneId.of(j.getString("timezone"))
        // The TTL is measured between two server-side timestamps, so the device clock plays no
        // part in it.
        val ttl = Duration.between(Instant.parse(j.getString("server_time")), Instant.parse(j.getString("expires_at"))).toMillis()
        require(ttl > 0) { "Konfigurasi sudah kedaluwarsa." }
        val arr = j.getJSONArray("modules")
        val modules = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val p = o.getJSONArray("permissions")
            // An availability or access value outside the known set rejects the whole snapshot,
            // not just this module.
            require(o.getString("availability") in setOf("operational", "maintenance")) { "Status layanan belum didukung." }
            require(o.getString("effective_access") in setOf("allowed", "denied")) { "Status akses belum didukung." }
            // The comparison is with Boolean true, so a string "true" or a missing key counts as
            // disabled.
            ModuleAccess.Module(o.getString("key"), o.getString("route_key"), o.opt("company_enabled") == true,
                o.getString("effective_access") == "allowed", o.getString("availability") == "operational",
                o.getInt("min_android_version_code"), (0 until p.length()).map(p::getString), o.optString("reason_code", ""))
        }
        val self = j.optJSONObject("self_service")
        // Tertaut hanya bila "linked" bernilai true dan employee_id berupa angka positif.
        val linked = self != null && self.opt("linked") == true && runCatching {
            require(self.get("employee_id") is Number)
            Wire.long(self, "employee_id", 1L) > 0
        }.getOrDefault(false)
        // Only keys whose value is exactly Boolean true and that selfModule recognises become
        // capabilities.
        val capabilities = self?.keys()?.asSequence()?.filter { self.opt(it) == true && ModuleAccess.selfModule(it) != null }?.toList() ?: emptyList()
        // The local expiry is capped at one minute: a TTL of 300000 ms still gives now + 60000.
        return ModuleAccess(company, user, now + ttl.coerceAtMost(60_000L), j.getString("config_version"), clientVersion,
            j.getInt("min_client_version_code"), modules, self != null, linked, capabilities)
    }
}
