package com.CalreZa.KLNEKit.Network

import java.util.Base64

// An Encrypted Client Hello configuration read from an ECHConfigList. Only
// the X25519 KEM with HKDF-SHA256 and a supported AEAD counts as supported;
// configs of other versions are skipped.
class KLECHConfig private constructor(
    val version: Int,
    val configId: Int,
    val kemId: Int,
    val publicKey: ByteArray,
    val cipherSuites: List<CipherSuite>,
    val maximumNameLength: Int,
    val publicName: String?,
    val rawBytes: ByteArray,
) {
    data class CipherSuite(val kdfId: Int, val aeadId: Int)

    // The first suite using HKDF-SHA256 with a supported AEAD, else
    // HKDF-SHA256 with AES-128-GCM.
    fun firstSupportedCipherSuite(): CipherSuite {
        /**
         * The fallback is returned even when no listed suite matches; isSupported tells those
         * cases apart.
         */
        return cipherSuites.firstOrNull { it.kdfId == 0x0001 && it.aeadId in SUPPORTED_AEADS }
            ?: CipherSuite(0x0001, 0x0001)
    }

    /**
     * The last term means at least one suite uses HKDF-SHA256 with a supported AEAD. A public name
     * that failed isUsablePublicName is null here and makes the config unsupported. 32 bytes is
     * the X25519 public key size.
     */
    val isSupported: Boolean
        get() = kemId == 0x0020 && publicKey.size == 32 &&
            !publicName.isNullOrEmpty() &&
            !cipherSuites.any { it.kdfId == 0x0001 && it.aeadId in SUPPORTED_AEADS }.not()

    companion object {
        private const val ECH_VERSION = 0xFE0D

        private val SUPPORTED_AEADS = setOf(
            0x0001, // AES-128-GCM
            0x0003, // ChaCha20-Poly1305
        )

        // A usable public name is non-empty and consists only of ASCII
        // letters, digits, '-', '.' and '_'.
        private fun isUsablePublicName(publicName: String): Boolean {
            if (publicName.isEmpty()) return false
            for (ch in publicName) {
                // Explicit ASCII ranges, so letters outside ASCII are rejected.
                val ok = ch in 'a'..'z' || ch in 'A'..'Z' ||
                    ch in '0'..'9' || ch == '-' || ch == '.' || ch == '_'
                if (!ok) return false
            }
            return true
        }

        // Parses the contents of one ECHConfig starting at offset; rawConfig
        // is the whole encoded ECHConfig. Returns null when the contents are
        // truncated. An unusable public name is kept as null.
        private fun parseContents(
            offset: Int,
            configList: ByteArray,
            rawConfig: ByteArray,
        ): KLECHConfig? {
            // HpkeKeyConfig: config_id, kem_id, public_key<..>.
            if (offset + 1 > configList.size) return null
            // Masking gives 0-255 instead of a negative byte value.
            val configId = configList[offset].toInt() and 0xFF

            if (offset + 3 > configList.size) return null
            val kemId = readUint16(configList, offset + 1)

            if (offset + 5 > configList.size) return null
            val keyLength = readUint16(configList, offset + 3)
            if (offset + 5 + keyLength > configList.size) return null
            val publicKey = configList.copyOfRange(offset + 5, offset + 5 + keyLength)

            var pos = offset + 5 + keyLength

            // cipher_suites<4..2^16-4>:
            // each entry has 4 bytes kdf_id + aead_id.
            if (pos + 2 > configList.size) return null
            val suitesLength = readUint16(configList, pos)
            pos += 2
            val suites = mutableListOf<CipherSuite>()
            // Clamped to the buffer size so a suites length past the end cannot read beyond the
            // array.
            val suitesEnd = (pos + suitesLength).coerceAtMost(configList.size)
            while (pos + 4 <= suitesEnd) {
                suites.add(CipherSuite(readUint16(configList, pos), readUint16(configList, pos + 2)))
                pos += 4
            }

            if (pos + 1 > configList.size) return null
            val maximumNameLength = configList[pos].toInt() and 0xFF
            pos += 1

            if (pos + 1 > configList.size) return null
            // One length byte, so the name holds at most 255 bytes.
            val publicNameLength = configList[pos].toInt() and 0xFF
            pos += 1
            if (pos + publicNameLength > configList.size) return null
            // Invalid UTF-8 decodes to U+FFFD, which isUsablePublicName rejects.
            val publicName = configList.copyOfRange(pos, pos + publicNameLength)
                .toString(Charsets.UTF_8)

            return KLECHConfig(
                version = ECH_VERSION,
                configId = configId,
                kemId = kemId,
                publicKey = publicKey,
                cipherSuites = suites,
                maximumNameLength = maximumNameLength,
                publicName = if (isUsablePublicName(publicName)) publicName else null,
                rawBytes = rawConfig,
            )
        }

        // Big-endian; bytes 0x01 0x02 give 258. The caller checks that both bytes exist.
        private fun readUint16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

        // Decodes a base64 ECHConfigList (standard or URL-safe alphabet) and
        // returns its first supported config, or null.
        fun selectSupportedFromBase64(base64: String): KLECHConfig? {
            val decoded = runCatching {
                // Map the URL-safe alphabet onto the standard one.
                val urlSafe = base64.trim().replace("-", "+").replace("_", "/")
                Base64.getDecoder().decode(urlSafe)
            }.getOrNull() ?: return null

            // Any exception while parsing yields null instead of propagating.
            return runCatching {
                val (selected, _) = selectSupportedFromConfigList(decoded)
                selected
            }.getOrNull()
        }

        // Parses every ECHConfig of the supported version and returns the
        // first supported one together with all parsed configs.
        fun selectSupportedFromConfigList(configList: ByteArray): Pair<KLECHConfig?, List<KLECHConfig>> {
            val configs = mutableListOf<KLECHConfig>()
            // Too short to hold the two-byte list length.
            if (configList.size < 2) return Pair(null, configs)

            val declaredListLength = readUint16(configList, 0)
            if (declaredListLength > configList.size - 2) {
                // list length longer than the remaining bytes: invalid.
                return Pair(null, configs)
            }
            // Bytes after the declared list length are ignored.
            val listEnd = 2 + declaredListLength

            var pos = 2
            while (pos + 4 <= listEnd) {
                val version = readUint16(configList, pos)
                val contentsLength = readUint16(configList, pos + 2)
                // A config running past the list stops the scan; configs parsed so far are kept.
                if (pos + 4 + contentsLength > listEnd) break

                // rawConfig includes the 4-byte version and length header.
                val rawConfig = configList.copyOfRange(pos, pos + 4 + contentsLength)
                if (version == ECH_VERSION) {
                    parseContents(pos + 4, configList, rawConfig)?.let { configs.add(it) }
                }
                // Configs of other versions are skipped by their declared length.
                pos += 4 + contentsLength
            }

            // The first supported config in list order wins.
            return Pair(configs.firstOrNull { it.isSupported }, configs)
        }
    }
}
