package app.license

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts local license records so tampering or corruption is explicit.
 *
 * Reads the keystore-backed field encryption key, verifies the HMAC provenance of Pro records, and
 * validates the structure on every read. Malformed records are reported as
 * [LicenseRenewalException]; a missing keystore key is reported as [KeystoreKeyMissingException].
 * The preferences are opened on first use, so a store whose preferences cannot be named (no
 * native library) still builds and fails only when read.
 */
class LicenseRecordCodec(
    private val keyProvider: KeyStoreHelper,
    storage: () -> SharedPreferences,
) {
    private val storage by lazy(storage)

    companion object {
        @Volatile
        var instance: LicenseRecordCodec? = null

        /** The process's one store, built on first use. */
        @JvmStatic
        fun getInstance(context: Context): LicenseRecordCodec = LicenseGate.primary.getStore(context)

        @JvmStatic
        fun serialize(state: LicenseState2): String = app.license.serialize(state)

        private val REQUIRED_FIELDS =
            setOf(
                "status",
                "certificate",
                "account_id",
                "expires_at",
                "last_verified_at",
                "license_key",
                "license_type",
                "created_at",
                "license_info",
                "max_seen_at",
                "native_verified_at",
            )

        /** A native verification older than a week no longer counts as fresh. */
        private const val NATIVE_VERIFICATION_FRESH_MILLIS = 7L * 24 * 60 * 60 * 1000
    }

    /** The stored record; no stored record reads as the default (FREE) record. */
    @Synchronized
    fun read(): LicenseState2 {
        val map = LinkedHashMap<String, String>()
        for ((key, value) in storage.all) {
            if (value is String) map[key] = value
        }
        if (map.isEmpty()) return LicenseState2()
        return parseRecord(map)
    }

    /** Encrypts and stores [state]; [withHmac] adds the record HMAC a PRO record needs to be read back. */
    @Synchronized
    fun save(state: LicenseState2, withHmac: Boolean): LicenseState2 {
        val updated = state.copy(maxSeenAtMillis = maxOf(state.maxSeenAtMillis, System.currentTimeMillis()))
        val editor = storage.edit().clear()
        editor.putString("status", encryptField("status", updated.status.name))
        editor.putString("certificate", encryptField("certificate", updated.certificate))
        editor.putString("account_id", encryptField("account_id", updated.accountId))
        editor.putString("expires_at", encryptField("expires_at", updated.expiresAtMillis.toString()))
        editor.putString("last_verified_at", encryptField("last_verified_at", updated.lastVerifiedAtMillis.toString()))
        editor.putString("license_key", encryptField("license_key", updated.licenseKey))
        editor.putString("license_type", encryptField("license_type", updated.licenseTypeCode.toString()))
        editor.putString("created_at", encryptField("created_at", updated.createdAt))
        editor.putString("license_info", encryptField("license_info", updated.licenseInfo))
        editor.putString("max_seen_at", encryptField("max_seen_at", updated.maxSeenAtMillis.toString()))
        editor.putString("native_verified_at", encryptField("native_verified_at", updated.nativeVerifiedAtMillis.toString()))
        editor.putString("key_id", encryptField("key_id", updated.keyId))
        if (updated.trial) editor.putString("trial", encryptField("trial", "1"))
        if (updated.needsUpgrade) editor.putString("needs_upgrade", encryptField("needs_upgrade", "1"))
        if (withHmac) {
            val key = keyProvider.getOrCreateHmacKey("chute.license.hmac.v1")
            editor.putString("record_hmac", keyProvider.hmacSha256Base64(serialize(updated), key))
        }
        editor.apply()
        return updated
    }

    /** Writes pending changes at once; false when storage refused them. */
    @Synchronized
    fun commit(): Boolean = storage.edit().commit()

    /** Removes the stored record. */
    @Synchronized
    fun clear() {
        storage.edit().clear().apply()
    }

    /** The stored record HMAC, or "" when there is none or the store cannot be read. */
    fun currentHmacBase64(): String =
        runCatching { storage.getString("record_hmac", null) }.getOrNull().orEmpty()

    fun isHmacValid(serialized: String, hmac: String): Boolean = verifyHmac(serialized, hmac)

    /** The record was verified by the native layer within the last week. */
    fun isNativeVerificationFresh(state: LicenseState2): Boolean {
        val age = System.currentTimeMillis() - state.nativeVerifiedAtMillis
        return state.nativeVerifiedAtMillis > 0L && age in 0 until NATIVE_VERIFICATION_FRESH_MILLIS
    }

    /**
     * Decrypts every field of a stored record and checks its HMAC. Pro records must carry a valid
     * HMAC; other records are only rejected when a present HMAC does not match.
     */
    private fun parseRecord(map: LinkedHashMap<String, String>): LicenseState2 {
        // Only the listed keys are required; key_id, trial, needs_upgrade and record_hmac may be
        // absent from older or non-Pro records.
        if (!REQUIRED_FIELDS.all(map::containsKey)) {
            throw LicenseRenewalException("Encrypted license record is incomplete")
        }

        // Absent trial or needs_upgrade reads as false; only a decrypted value of exactly "1" sets
        // either flag.
        val record =
            LicenseState2(
                status =
                    decryptField("status", map.getValue("status")).let { statusName ->
                        runCatching { LicenseStatus.valueOf(statusName) }
                            .getOrElse { throw LicenseRenewalException("Encrypted license status is unknown") }
                    },
                certificate = decryptField("certificate", map.getValue("certificate")),
                accountId = decryptField("account_id", map.getValue("account_id")),
                expiresAtMillis = decryptLong("expires_at", map.getValue("expires_at")),
                lastVerifiedAtMillis =
                    decryptLong("last_verified_at", map.getValue("last_verified_at")),
                licenseKey = decryptField("license_key", map.getValue("license_key")),
                licenseTypeCode =
                    decryptLong("license_type", map.getValue("license_type")).toInt(),
                createdAt = decryptField("created_at", map.getValue("created_at")),
                licenseInfo = decryptField("license_info", map.getValue("license_info")),
                maxSeenAtMillis = decryptLong("max_seen_at", map.getValue("max_seen_at")),
                nativeVerifiedAtMillis =
                    decryptLong("native_verified_at", map.getValue("native_verified_at")),
                keyId = map["key_id"]?.let { decryptField("key_id", it) }.orEmpty(),
                trial = map["trial"]?.let { decryptField("trial", it) } == "1",
                needsUpgrade = map["needs_upgrade"]?.let { decryptField("needs_upgrade", it) } == "1",
            )
        // The HMAC is checked against the decrypted values re-serialized, so the stored form never
        // has to match byte for byte.
        val recordHmac = map["record_hmac"].orEmpty()
        when {
            // Pro eligibility always depends on this local authenticity binding.
            record.status == LicenseStatus.PRO ->
                if (recordHmac.isBlank() || !verifyHmac(serialize(record), recordHmac)) {
                    throw LicenseRenewalException("Encrypted Pro license record failed authentication")
                }
            // Other records may lack an HMAC; a present but wrong HMAC still fails closed.
            recordHmac.isNotBlank() && !verifyHmac(serialize(record), recordHmac) ->
                throw LicenseRenewalException("Encrypted license record failed authentication")
        }
        return record
    }

    /** Decrypts one field; the layout is a 12-byte IV followed by the GCM ciphertext and tag. */
    private fun decryptField(name: String, value: String): String {
        // encryptField stores an empty value as an empty string, so reading one back returns ""
        // without touching the key.
        if (value.isEmpty()) return ""
        val bytes =
            try {
                Base64.getDecoder().decode(value)
            } catch (e: IllegalArgumentException) {
                throw LicenseRenewalException("Encrypted license field is not base64", e)
            }
        // A 12-byte IV plus a 16-byte tag is 28 bytes, so anything not longer holds no plaintext.
        if (bytes.size <= 12 + 16) throw LicenseRenewalException("Encrypted license field is truncated")
        val iv = bytes.copyOfRange(0, 12)
        val ciphertext = bytes.copyOfRange(12, bytes.size)
        val key =
            keyProvider.loadKey("chute.license.aes.v1")
                ?: throw KeystoreKeyMissingException("chute.license.aes.v1")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The field name is the AAD, so a ciphertext moved under another field's key fails the tag
        // check in doFinal.
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        val plain = cipher.doFinal(ciphertext)
        return String(plain, Charsets.UTF_8)
    }

    private fun decryptLong(name: String, value: String): Long {
        // Numeric fields cannot be stored empty, because "" fails to parse and is rejected here.
        return decryptField(name, value).toLongOrNull()
            ?: throw LicenseRenewalException("Encrypted license number is malformed")
    }

    private fun encryptField(name: String, value: String): String {
        // Empty values skip encryption and the key is not created; decryptField mirrors this.
        if (value.isEmpty()) return ""
        val bytes = value.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            keyProvider.getOrCreateAesKey("chute.license.aes.v1"),
        )
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        val encrypted = cipher.doFinal(bytes)
        // The cipher picks a fresh IV on each call, and it is stored ahead of the ciphertext.
        val iv = cipher.iv
        return Base64.getEncoder().encodeToString(iv + encrypted)
    }

    private fun verifyHmac(value: String, expected: String): Boolean {
        val key =
            keyProvider.loadKey("chute.license.hmac.v1")
                ?: throw KeystoreKeyMissingException("chute.license.hmac.v1")
        // MessageDigest.isEqual compares in time independent of where the bytes differ.
        return MessageDigest.isEqual(
            keyProvider.hmacSha256Base64(value, key).toByteArray(Charsets.US_ASCII),
            expected.toByteArray(Charsets.US_ASCII),
        )
    }

}

/**
 * Only these fields, in this fixed order, feed the HMAC; changing names, order or format breaks
 * every stored HMAC.
 */
fun serialize(state: LicenseState2): String =
    listOf(
            "accountId=${escapeValue(state.accountId)}",
            "certificate=${escapeValue(state.certificate)}",
            "expiresAtMillis=${state.expiresAtMillis}",
            "licenseKey=${escapeValue(state.licenseKey)}",
            "licenseTypeCode=${state.licenseTypeCode}",
            "maxSeenAtMillis=${state.maxSeenAtMillis}",
            "nativeVerifiedAtMillis=${state.nativeVerifiedAtMillis}",
            "status=${escapeValue(state.status.name)}",
        )
        .joinToString("&")


/**
 * "%" is escaped first so the escapes added next are not escaped again; "a=b&c" becomes
 * "a%3Db%26c".
 */
private fun escapeValue(value: String): String =
    value.replace("%", "%25").replace("&", "%26").replace("=", "%3D")
