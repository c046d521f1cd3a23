package com.CalreZa.KLNEKit.Utils

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher

import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithContext
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

/**
 * The cryptography behind the verification pipeline:
 *  - RSA public-key decrypt with PKCS#1 (type 1/2) unpadding -> [publicDecrypt]
 *  - RSA SHA-512 PKCS#1 signature verify                     -> [verifySha512Rsa]
 *  - Raw public-key verification (Ed25519 / ML-DSA-65)       -> [verifyEd25519], [verifyMlDsa65]
 *
 * RSA uses the JDK providers (javax.crypto / java.security); Ed25519 and ML-DSA-65 use Bouncy Castle.
 */
internal object KLVerifyCrypto {

    private val NO_CONTEXT = ByteArray(0)

    // ── RSA ──────────────────────────────────────────────────────────────

    /** Parses an X.509 RSA public key from PEM text, dropping the `-----` header/footer lines. */
    fun publicKeyFromPem(pem: String): PublicKey {
        // lineSequence splits on \n, \r\n and \r, so no line breaks reach the Base64 decoder.
        val base64 = pem.lineSequence().filterNot { it.contains("-----") }.joinToString("")
        val keyBytes = Base64.getDecoder().decode(base64)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
    }

    /**
     * Decrypts an RSA public-key–encrypted block with PKCS#1 v1.5 unpadding; when the provider's
     * PKCS#1 padding fails, falls back to raw RSA and unpads type 1/2 blocks manually.
     */
    fun publicDecrypt(encrypted: ByteArray, publicKey: PublicKey): ByteArray {
        // The return leaves publicDecrypt directly. Any exception from the PKCS#1 cipher falls
        // through to the raw path.
        runCatching {
            val c1 = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            c1.init(Cipher.DECRYPT_MODE, publicKey)
            return c1.doFinal(encrypted)
        }
        val c2 = Cipher.getInstance("RSA/ECB/NoPadding")
        c2.init(Cipher.DECRYPT_MODE, publicKey)
        return unpadPkcs1(c2.doFinal(encrypted))
    }

    private fun unpadPkcs1(em: ByteArray): ByteArray {
        // A block needs the 0x00 lead, type byte, 8 padding bytes and a 0x00 separator, which
        // makes 11 bytes minimum.
        require(em.size >= 11 && em[0] == 0.toByte()) { "Invalid PKCS#1 block" }
        val type = em[1].toInt() and 0xFF
        require(type == 1 || type == 2) { "Invalid PKCS#1 block type" }
        val end = em.indexOf(0, from = 2)
        // Separator at index 10 or later ensures 8 padding bytes. It must not be last, so the
        // payload is non-empty.
        require(end >= 10 && end != em.lastIndex) { "Invalid PKCS#1 padding" }
        return em.copyOfRange(end + 1, em.size)
    }

    private fun ByteArray.indexOf(value: Int, from: Int): Int {
        for (i in from until size) {
            if ((this[i].toInt() and 0xFF) == value) return i
        }
        return -1
    }

    /** RSA/SHA-512 PKCS#1 v1.5 verification of [signature] over [data]. */
    fun verifySha512Rsa(data: ByteArray, signature: ByteArray, publicKey: PublicKey): Boolean =
        runCatching {
            // Any exception, such as a wrong key type or malformed signature, yields false instead
            // of throwing.
            val sig = Signature.getInstance("SHA512withRSA")
            sig.initVerify(publicKey)
            sig.update(data)
            sig.verify(signature)
        }.getOrDefault(false)

    // ── Raw public-key signatures (Ed25519 / ML-DSA-65) ──────────────────

    fun verifyEd25519(key: Ed25519PublicKeyParameters, message: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            val verifier = Ed25519Signer()
            verifier.init(false, key)
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        }.getOrDefault(false)

    fun verifyMlDsa65(
        key: MLDSAPublicKeyParameters,
        message: ByteArray,
        signature: ByteArray,
        context: ByteArray = NO_CONTEXT
    ): Boolean = runCatching {
        val verifier = MLDSASigner()
        val params: CipherParameters =
            if (context.isEmpty()) key else ParametersWithContext(key, context)
        verifier.init(false, params)
        verifier.update(message, 0, message.size)
        verifier.verifySignature(signature)
    }.getOrDefault(false)
}
