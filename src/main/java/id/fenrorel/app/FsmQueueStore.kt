/*
 * Sets up one encrypted queue vault per scope key. The scope string is hashed with SHA-256 into a
 * hex name. That name picks both the vault file under no-backup storage and the Keystore key
 * alias. The vault receives the key function as a reference, so key lookup or creation runs
 * whenever the vault calls it.
 */
package id.fenrorel.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Composes the vault with an Android Keystore AES-GCM key; the vault file is kept in the
 * app's no-backup directory under a name derived from the scope hash.
 */
class FsmQueueStore(context: Context, scopeKey: String) {
    private val scope = "fsm-queue:v1:$scopeKey"
    /**
     * Lowercase hex of the 32-byte digest gives a 64-character name.
     */
    private val name = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    private val alias = "cygap-fsmq-$name"
    val vault = FsmQueueVault(File(File(context.noBackupFilesDir, "fsm-private"), name), scope, ::key)

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reusing the stored key keeps earlier encrypted data readable.
        val current = keyStore.getKey(alias, null) as? SecretKey
        if (current != null) return current
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Key is limited to 256-bit AES-GCM without padding, so ciphers using it must match.
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
