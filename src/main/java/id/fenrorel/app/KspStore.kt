package id.fenrorel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The KSP data kept on the phone, encrypted and per tenant, user and origin: the collector's cash
 * queue, the offline task package, payment intents and the visit queue. It stays after logout, so
 * unsent cash is never lost. Every member may throw; callers wrap them.
 */
internal class KspStore(context: Context, scope: KspScope) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context, "ksp_" + MessageDigest.getInstance("SHA-256").digest(scope.wire().toString().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32),
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val lock = Any()

    private fun list(key: String): List<JSONObject> = JSONArray(prefs.getString(key, "[]")).let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun write(key: String, value: String) = check(prefs.edit().putString(key, value).commit()) { "Penyimpanan gagal." }

    private fun change(key: String, f: (List<JSONObject>) -> List<JSONObject>) = synchronized(lock) { write(key, JSONArray(f(list(key))).toString()) }

    fun rows(): List<JSONObject> = list("queue")

    fun update(f: (List<JSONObject>) -> List<JSONObject>) = change("queue", f)

    fun enqueue(row: JSONObject) = update { it + row }

    /** [allowed] is asked again under the lock, right before the row is written. */
    fun cash(assignment: Long, member: Long, amount: Long, note: String, loan: Long?, jenis: KspJenisSetoran, allowed: () -> Boolean, foto: String?) {
        val sumber = JSONObject().put("id", assignment).put("member_id", member).apply { if (loan != null && loan > 0) put("loan_id", loan) }
        val row = KspSetoran.baris(sumber, jenis, amount, note, foto)
        update { check(allowed()) { "Izin berubah atau setoran diproses. Muat ulang setoran." }; it + row }
    }

    fun retry(clientId: String) = update { KspQueue.retry(it, clientId) }

    fun markSending(ids: Set<String>) = update { KspQueue.markSending(it, ids) }

    fun revert(ids: Set<String>) = update { KspQueue.revert(it, ids) }

    fun resolve(reply: JSONObject) = update { KspQueue.resolve(it, reply) }

    fun ack(sent: List<JSONObject>, reply: JSONObject) = update { KspQueue.acknowledge(it, sent, reply) }

    fun paket(): KspPaket? = prefs.getString("paket", null)?.let { KspPaket.restore(JSONObject(it)) }

    fun savePaket(p: KspPaket) = synchronized(lock) { write("paket", p.wire().toString()) }

    /**
     * The payload with a kept idempotency key: the same path and payload get the same key until
     * completeIntent, so a retry after a lost reply cannot pay twice.
     */
    fun intent(path: String, payload: JSONObject): JSONObject = synchronized(lock) {
        val intents = JSONObject(prefs.getString("intents", "{}")!!)
        val id = "$path $payload"
        val key = intents.optString(id).ifEmpty { UUID.randomUUID().toString().also { write("intents", intents.put(id, it).toString()) } }
        JSONObject(payload.toString()).put("idempotency_key", key)
    }

    fun completeIntent(key: String) = synchronized(lock) {
        val intents = JSONObject(prefs.getString("intents", "{}")!!)
        intents.keys().asSequence().toList().filter { intents.optString(it) == key }.forEach(intents::remove)
        write("intents", intents.toString())
    }

    fun kunjungan(): List<JSONObject> = list("kunjungan")

    fun addKunjungan(row: JSONObject) = change("kunjungan") { it + row }

    fun removeKunjungan(ids: List<String>) = change("kunjungan") { rows -> rows.filter { it.optString("client_id") !in ids } }

    fun updateKunjungan(f: (List<JSONObject>) -> List<JSONObject>) = change("kunjungan", f)
}
