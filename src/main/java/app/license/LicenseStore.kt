/*
 * Persists a LicenseState in SharedPreferences with each non-empty field encrypted by AES-GCM
 * under a key-store key. It can also add an HMAC-SHA256 over a canonical serialization of the
 * record. save builds the encrypted field map, clears the preferences and writes the whole map, so
 * no field from an earlier record survives. encrypt and decrypt bind each ciphertext to its field
 * name, and verifyHmac recomputes the MAC from serialize using a separate key.
 */
package app.license

import android.content.SharedPreferences
import app.diagnostics2.PreferencesHolder
import app.proxy.editor.LazyProvider
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import kotlin.jvm.functions.Function0
import app.crypto.mac.ActionRunner

class LicenseStore(
    private val keyStore: KeyStoreHelper,
    private val preferences: PreferencesHolder,
) {
    private val clock: Function0<Long> = CurrentTimeMillisRef

    /**
     * Synchronized so two saves cannot interleave their clear-and-write of the preferences. For
     * example, a state with maxSeenAtMillis 500 saved when the clock reads 400 keeps 500.
     */
    @Synchronized
    fun save(state: LicenseState, withHmac: Boolean): LicenseState {
        // The stored max-seen time never moves backwards.
        val updated = state.copy(
            maxSeenAtMillis = maxOf(state.maxSeenAtMillis, clock.invoke()),
        )
        val map = LinkedHashMap<String, String>()

        // Each field name is passed as associated data, so a ciphertext copied under another key
        // fails its GCM tag check in decrypt.
        map["status"] = encrypt("status", updated.status.name)
        map["certificate"] = encrypt("certificate", updated.certificate)
        map["account_id"] = encrypt("account_id", updated.accountId)
        map["expires_at"] = encrypt("expires_at", updated.expiresAtMillis.toString())
        map["last_verified_at"] = encrypt("last_verified_at", updated.lastVerifiedAtMillis.toString())
        map["license_key"] = encrypt("license_key", updated.licenseKey)
        map["license_type"] = encrypt("license_type", updated.licenseType.toLong().toString())
        map["created_at"] = encrypt("created_at", updated.createdAt)
        map["license_info"] = encrypt("license_info", updated.licenseInfo)
        map["max_seen_at"] = encrypt("max_seen_at", updated.maxSeenAtMillis.toString())
        map["native_verified_at"] = encrypt("native_verified_at", updated.nativeVerifiedAtMillis.toString())

        // Without the flag no record_hmac is written, and the clear below also removes any earlier
        // one.
        if (withHmac) {
            map["record_hmac"] = computeHmac(LicenseStore.serialize(updated))
        }

        // apply() commits the edit in memory at once and writes it to disk asynchronously.
        val removeAll = (preferences.value as SharedPreferences).edit().clear()
        for ((key, value) in map.entries) {
            removeAll.putString(key, value)
        }
        removeAll.apply()

        return updated
    }

    fun encrypt(field: String, value: String): String {
        // Empty values are stored as an empty string rather than a ciphertext, and decrypt maps
        // them back the same way.
        if (value.isEmpty()) return ""

        val bytes = value.toByteArray(Charsets.UTF_8)
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = KeyStoreHelper.getOrCreateKey(
            alias = "chute.license.aes.v1",
            keyFactory = LazyProvider(keyStore),
        )
        // Initializing without parameters lets the cipher generate a fresh IV, which is prepended
        // to the ciphertext and tag.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(field.toByteArray(Charsets.UTF_8))

        return Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(bytes))
    }

    fun decrypt(field: String, value: String): String {
        if (value.isEmpty()) return ""

        val bytes: ByteArray = Base64.getDecoder().decode(value)
        // A valid value holds a 12-byte IV and a 16-byte tag, 28 bytes in all, plus at least one
        // ciphertext byte, because empty plaintexts never reach encryption.
        if (bytes.size <= 28) {
            throw IllegalArgumentException("Encrypted license field is truncated")
        }

        val iv = bytes.copyOfRange(0, 12)
        val payload: ByteArray = bytes.copyOfRange(12, bytes.size)
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = KeyStoreHelper.getOrCreateKey(
            alias = "chute.license.aes.v1",
            keyFactory = LazyProvider(keyStore),
        )

        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(field.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(payload), Charsets.UTF_8)
    }

    fun decryptLong(field: String, value: String): Long {
        // For example, "42" decrypts to 42, while text that is not a whole number throws.
        return decrypt(field, value).toLongOrNull()
            ?: throw IllegalArgumentException("Encrypted license number is malformed")
    }

    fun computeHmac(record: String): String {
        val mac: Mac = Mac.getInstance("HmacSHA256")
        val key = KeyStoreHelper.getOrCreateKey(
            alias = "chute.license.hmac.v1",
            keyFactory = ActionRunner(12, keyStore),
        )
        mac.init(key)
        return Base64.getEncoder().encodeToString(mac.doFinal(record.toByteArray(Charsets.UTF_8)))
    }

    fun verifyHmac(record: String, storedHmac: String): Boolean {
        // A missing MAC counts as a mismatch. isEqual compares the bytes in time that does not
        // depend on where they differ.
        if (storedHmac.isBlank()) return false
        val expectedMac: String = computeHmac(record)

        return MessageDigest.isEqual(
            expectedMac.toByteArray(Charsets.ISO_8859_1),
            storedHmac.toByteArray(Charsets.ISO_8859_1),
        )
    }

    companion object {
        @Volatile
        var instance: LicenseStore? = null

        /**
         * Lists the eleven preference keys that hold encrypted fields; record_hmac is not among
         * them.
         */
        val storedFields: Set<String> = setOf(
            "status", "certificate", "account_id", "expires_at",
            "last_verified_at", "license_key", "license_type",
            "created_at", "license_info", "max_seen_at", "native_verified_at",
        )

        @JvmStatic
        fun escapeValue(value: String): String {
            // Percent is escaped first so the escapes added for & and = are not escaped again:
            // "a&b=c%" becomes "a%26b%3Dc%25".
            return value.replace("%", "%25").replace("&", "%26").replace("=", "%3D")
        }

        /**
         * Serializes the fields covered by the record HMAC.
         */
        @JvmStatic
        fun serialize(state: LicenseState): String {
            // Keys appear in a fixed order and string values are escaped, so a value such as
            // "x&status=A" cannot add a field. lastVerifiedAtMillis, createdAt and licenseInfo are
            // not covered.
            val fields = listOf(
                "accountId=" + escapeValue(state.accountId),
                "certificate=" + escapeValue(state.certificate),
                "expiresAtMillis=${state.expiresAtMillis}",
                "licenseKey=" + escapeValue(state.licenseKey),
                "licenseTypeCode=${state.licenseType}",
                "maxSeenAtMillis=${state.maxSeenAtMillis}",
                "nativeVerifiedAtMillis=${state.nativeVerifiedAtMillis}",
                "status=" + escapeValue(state.status.name),
            )

            return fields.joinToString("&")
        }
    }
}
