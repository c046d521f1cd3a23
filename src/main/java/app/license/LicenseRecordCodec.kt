package app.license

import app.settings.ActionHandler
import app.transport.ConfigurationRepository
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
 */
internal class LicenseRecordCodec(
    private val keyProvider: LicenseKeystoreKeyProvider,
    private val storage: LicenseStorage,
    logger: ActionHandler,
) {
    private val logger = logger
    private val defaultState = CurrentTimeSupplier.instance

    var session: ConfigurationRepository? = null

    var deviceId: String? = null

    var token: String? = null

    companion object {
        @Volatile private var instance: LicenseRecordCodec? = null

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

    }

    /**
     * Decrypts every field of a stored record and checks its HMAC. Pro records must carry a valid
     * HMAC; other records are only rejected when a present HMAC does not match.
     */
    private fun parseRecord(map: LinkedHashMap<String, String>): LicenseState {
        // Only the listed keys are required; key_id, trial, needs_upgrade and record_hmac may be
        // absent from older or non-Pro records.
        if (!REQUIRED_FIELDS.all(map::containsKey)) {
            throw LicenseRenewalException("Encrypted license record is incomplete")
        }

        // Absent trial or needs_upgrade reads as false; only a decrypted value of exactly "1" sets
        // either flag.
        val record =
            LicenseState(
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
            keyProvider.getOrCreateKey("chute.license.aes.v1") { keyProvider.generateAesKey() },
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
fun serialize(state: LicenseState): String =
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
