package id.fenrorel.app

import java.util.HashMap
import java.util.UUID

/**
 * Kunci idempotensi per tindakan transaksi di aliran KSP.
 *
 * Kunci dibuat sekali per tindakan dan dipakai ulang selama fingerprint
 * isi tindakan tidak berubah; fingerprint berbeda menghasilkan kunci
 * baru. [done] membuang kunci tindakan itu.
 */
class KspOnce {
    // tindakan -> (fingerprint isi, kunci)
    private val keys = HashMap<String, Pair<String, String>>()

    fun key(action: String, fingerprint: String): String {
        val lama = keys[action]
        // Unchanged content reuses the stored key across retries; a new fingerprint replaces it.
        if (lama != null && lama.first == fingerprint) return lama.second
        val baru = UUID.randomUUID().toString()
        keys[action] = fingerprint to baru
        return baru
    }

    /** Kunci tindakan dibuang; pemanggilan berikutnya mendapat kunci baru. */
    fun done(action: String) {
        // Without this, a new action with the same fingerprint would reuse the previous key.
        keys.remove(action)
    }

    /** Membuang semua kunci. */
    fun clear() {
        keys.clear()
    }
}
