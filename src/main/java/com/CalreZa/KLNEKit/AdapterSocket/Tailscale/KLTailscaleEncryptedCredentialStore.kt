package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Credential store whose records are sealed with AES-GCM under a key the platform keystore
 * holds ([secretKey] is asked on every use). A record file is a 12-byte IV followed by the
 * ciphertext; names follow [KLTailscaleFileCredentialStore] with an ".enc" suffix.
 */
class KLTailscaleEncryptedCredentialStore(
    private val directory: File,
    private val secretKey: () -> SecretKey,
) : KLTailscaleCredentialStore {
    override fun load(type: KLTailscaleKeyType, controlServer: String): KLTailscaleKeyPair? {
        val lines = read(accountFile(type, controlServer, ""))?.lines() ?: return null
        if (lines.size < 2) return null
        val privateRaw = KLTailscaleKey.decodeBase64(lines[0]) ?: return null
        val publicRaw = KLTailscaleKey.decodeBase64(lines[1]) ?: return null
        return KLTailscaleKeyPair(type, privateRaw, publicRaw)
    }

    override fun save(keyPair: KLTailscaleKeyPair, type: KLTailscaleKeyType, controlServer: String): Boolean =
        write(accountFile(type, controlServer, ""), keyPair.privateBase64 + '\n' + keyPair.publicBase64)

    override fun delete(type: KLTailscaleKeyType, controlServer: String) {
        accountFile(type, controlServer, "").delete()
    }

    override fun loadOldNodeKeyHex(controlServer: String): String? =
        read(accountFile(KLTailscaleKeyType.Node, controlServer, ".old"))?.trim()
            ?.takeIf { KLTailscaleKey.decodeHex(it)?.size == 32 }

    override fun saveOldNodeKeyHex(hex: String, controlServer: String): Boolean {
        if (KLTailscaleKey.decodeHex(hex)?.size != 32) return false
        return write(accountFile(KLTailscaleKeyType.Node, controlServer, ".old"), hex)
    }

    override fun deleteOldNodeKeyHex(controlServer: String) {
        accountFile(KLTailscaleKeyType.Node, controlServer, ".old").delete()
    }

    override fun loadPinnedServerKeyHex(controlServer: String): String? =
        read(accountFile(KLTailscaleKeyType.Machine, controlServer, ".srvkey"))?.trim()

    override fun savePinnedServerKeyHex(hex: String, controlServer: String): Boolean =
        write(accountFile(KLTailscaleKeyType.Machine, controlServer, ".srvkey"), hex)

    override fun deletePinnedServerKeyHex(controlServer: String) {
        accountFile(KLTailscaleKeyType.Machine, controlServer, ".srvkey").delete()
    }

    private fun accountFile(type: KLTailscaleKeyType, controlServer: String, suffix: String): File {
        val account = KLTailscaleKey.accountForType(type, controlServer) + suffix
        return File(directory, account.replace(Regex("[^a-zA-Z0-9._-]"), "_") + ".enc")
    }

    private fun read(file: File): String? = runCatching {
        if (!file.exists()) return null
        val sealed = file.readBytes()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, sealed, 0, IV_LENGTH))
        String(cipher.doFinal(sealed, IV_LENGTH, sealed.size - IV_LENGTH), Charsets.UTF_8)
    }.getOrNull()

    private fun write(file: File, text: String): Boolean = runCatching {
        if (!directory.exists() && !directory.mkdirs()) return false
        // The keystore picks the IV (it refuses caller-chosen IVs for its GCM keys).
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val sealed = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        if (iv.size != IV_LENGTH) return false
        val temp = File(directory, ".${file.name}.tmp")
        temp.writeBytes(iv + sealed)
        temp.renameTo(file) || run { temp.delete(); false }
    }.getOrDefault(false)

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_LENGTH = 12
    }
}
