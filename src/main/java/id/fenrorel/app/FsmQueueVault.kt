/*
 * Keeps a work queue and per-ticket drafts in one JSON document, stored as a file encrypted with
 * AES-GCM and bound to a scope string. Every public method holds the same lock. Writes load the
 * whole document, replace one section and save it back, so the queue and the drafts never
 * overwrite each other.
 */
package id.fenrorel.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Brankas antrean dan draf yang disimpan terenkripsi AES-GCM di berkas. Maksimal 64MB.
 */
class FsmQueueVault(
    private val file: File,
    private val scope: String,            // ikat enkripsi ke sesi/identitas
    private val key: () -> SecretKey,     // kunci AES-GCM
) {
    private val lock = Any()

    private fun empty() = JSONObject().put("scope", scope).put("queue", JSONObject()).put("drafts", JSONObject())

    private fun load(): JSONObject = runCatching {
        if (!file.exists()) return empty()
        // The blob is a 12-byte IV followed by the ciphertext and a 16-byte tag, so anything under
        // 29 bytes or over MAX cannot be valid.
        require(file.length() in 29..MAX)
        val blob = file.readBytes()
        val iv = blob.copyOfRange(0, 12)
        val payload = blob.copyOfRange(12, blob.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        // Using the scope as additional authenticated data makes the tag check fail when the file
        // is opened under a different scope.
        c.updateAAD(scope.toByteArray())
        val root = JSONObject(String(c.doFinal(payload), Charsets.UTF_8))
        require(root.optString("scope") == scope)   // proteksi kloning antar-scope
        // A wrong key, altered bytes, bad JSON or a scope mismatch all yield an empty document,
        // and the next save then replaces the file.
        root
    }.getOrElse { empty() }   // blob rusak/diotak-atik → mulai bersih (tidak crash)

    private fun save(root: JSONObject) {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key())
        c.updateAAD(scope.toByteArray())
        val iv = c.iv
        val payload = c.doFinal(root.toString().toByteArray(Charsets.UTF_8))
        val blob = iv + payload
        require(blob.size <= MAX) { "Antrean penuh." }
        file.parentFile!!.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            // Syncing before the atomic rename means a crash leaves either the old file or the
            // complete new one.
            FileOutputStream(tmp).use { it.write(blob); it.fd.sync() }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Throwable) { tmp.delete(); throw e }
        tmp.delete()
    }

    fun queue(): FsmQueue = synchronized(lock) { FsmQueue.parse(load().optJSONObject("queue")) }

    fun saveQueue(q: FsmQueue) = synchronized(lock) { val r = load(); r.put("queue", q.json()); save(r) }

    fun draft(ticketId: Long): FsmBastDraft? = synchronized(lock) {
        FsmBastDraft.from(load().optJSONObject("drafts")?.optJSONObject(ticketId.toString()))
    }

    fun saveDraft(ticketId: Long, d: FsmBastDraft?) = synchronized(lock) {
        val r = load()
        val drafts = r.optJSONObject("drafts") ?: JSONObject()
        if (d == null) drafts.remove(ticketId.toString()) else drafts.put(ticketId.toString(), d.json())
        // simpan maksimal 20 draf dengan ID tiket terbesar
        val keys = drafts.keys().asSequence().toList().sortedBy { it.toLongOrNull() ?: 0L }
        keys.dropLast(20).forEach { drafts.remove(it) }
        r.put("drafts", drafts); save(r)
    }

    fun wipe() = synchronized(lock) { file.delete(); File(file.parentFile, "${file.name}.tmp").delete() }

    companion object { const val MAX = 64 * 1024 * 1024 }
}
