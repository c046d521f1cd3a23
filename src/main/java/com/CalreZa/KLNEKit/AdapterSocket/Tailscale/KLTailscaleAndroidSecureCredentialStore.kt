/*
 * Supplies an encrypted credential store only on Android, keyed by an AES key kept in the Android
 * keystore under a fixed alias. createIfAvailable returns null off Android or when no key can be
 * obtained. Otherwise the store gets a supplier that looks the key up again, or regenerates it,
 * under a lock on each call. A new key is generated for encryption and decryption with GCM mode,
 * no padding and, where the builder accepts it, a 256-bit size.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.File
import java.security.KeyStore
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object KLTailscaleAndroidSecureCredentialStore {
    /**
     * Android is detected by whether android.os.Build can be loaded without initializing it; any
     * failure to load it gives false.
     */
    fun isAndroidRuntime(): Boolean = runCatching {
        Class.forName("android.os.Build", false, KLTailscaleAndroidSecureCredentialStore::class.java.classLoader)
    }.fold(
        onSuccess = { true },
        onFailure = { false }
    )

    private val keyLock = Any()

    fun createIfAvailable(directory: File): KLTailscaleCredentialStore? {
        if (!isAndroidRuntime()) {
            return null
        }
        val key = getOrCreateSecretKey() ?: return null
        // Looks the keystore key up again on each use, falling back to the one found here.
        return KLTailscaleEncryptedCredentialStore(directory) { getOrCreateSecretKey() ?: key }
    }

    /**
     * The lock stops concurrent callers from generating two keys for the alias at once; any
     * failure in keystore access, reflection or generation gives null.
     */
    private fun getOrCreateSecretKey(): SecretKey? = synchronized(keyLock) {
        runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            if (existing != null) {
                return@runCatching existing
            }
            // The key generation spec is built through reflection.
            val keyPropertiesClass = Class.forName("android.security.keystore.KeyProperties")
            val purposeEncrypt = keyPropertiesClass.getField("PURPOSE_ENCRYPT").getInt(null)
            val purposeDecrypt = keyPropertiesClass.getField("PURPOSE_DECRYPT").getInt(null)
            val blockModeGcm = keyPropertiesClass.getField("BLOCK_MODE_GCM").get(null) as String
            val paddingNone = keyPropertiesClass.getField("ENCRYPTION_PADDING_NONE").get(null) as String
            val builderClass = Class.forName("android.security.keystore.KeyGenParameterSpec\$Builder")
            val builder = builderClass.getConstructor(String::class.java, Int::class.javaPrimitiveType)
                .newInstance(KEY_ALIAS, purposeEncrypt or purposeDecrypt)
            builderClass.getMethod("setBlockModes", Array<String>::class.java)
                .invoke(builder, arrayOf(blockModeGcm))
            builderClass.getMethod("setEncryptionPaddings", Array<String>::class.java)
                .invoke(builder, arrayOf(paddingNone))
            // The size is set in its own runCatching, so a failure here leaves the spec without an
            // explicit size instead of aborting key generation.
            runCatching {
                builderClass.getMethod("setKeySize", Int::class.javaPrimitiveType).invoke(builder, 256)
            }
            val spec = builderClass.getMethod("build").invoke(builder) as AlgorithmParameterSpec
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(spec)
            generator.generateKey()
        }.getOrNull()
    }

    private const val KEY_ALIAS = "com.CalreZa.KLNEKit.tailscale.credentials.v1"
}
