package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * A REALITY client over socket: a browser-like TLS 1.3 handshake to serverName whose session id
 * carries the short id, sealed with a key only the REALITY server (holder of the private key of
 * publicKey) can derive from the ClientHello's X25519 share. The server proves itself with a
 * certificate signed by an HMAC of that key instead of a CA; any other certificate ends the
 * connection.
 */
class KLREALITYTLSSocket(
    socket: KLTCPBaseSocket,
    serverName: String,
    private val shortId: String,
    private val publicKey: String,
    fingerprint: String,
    private val spiderX: String = "",
) : KLuTLSSocket(socket, serverName, false, normalizedFingerprint(fingerprint) ?: "chrome", listOf("h2", "http/1.1")) {
    private var authKey: ByteArray? = null

    init {
        engine.setSessionIdMutator { body, offset, keySharePrivateKey, clientRandom ->
            sealSessionId(body, offset, keySharePrivateKey, clientRandom)
        }
        engine.peerCertificateChainCheck = { chain -> checkTemporaryCertificate(chain) }
    }

    private fun sealSessionId(body: ByteArray, offset: Int, keySharePrivateKey: ByteArray?, clientRandom: ByteArray): ByteArray {
        val serverKey = decodePublicKey(publicKey) ?: throw IllegalArgumentException("REALITY: public-key is not a base64 X25519 key")
        val privateKey = keySharePrivateKey ?: throw IllegalStateException("REALITY: the ClientHello has no X25519 share")
        val shared = ByteArray(32)
        X25519Agreement().apply { init(X25519PrivateKeyParameters(privateKey, 0)) }
            .calculateAgreement(X25519PublicKeyParameters(serverKey, 0), shared, 0)
        val key = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(shared, clientRandom.copyOfRange(0, 20), "REALITY".toByteArray(Charsets.US_ASCII)))
        }.generateBytes(key, 0, 32)
        authKey = key

        // The first 16 bytes: client version, a zero, the time in seconds and the short id.
        val plain = ByteArray(16)
        plain[0] = CLIENT_VERSION[0]
        plain[1] = CLIENT_VERSION[1]
        plain[2] = CLIENT_VERSION[2]
        val now = System.currentTimeMillis() / 1000
        for (i in 0 until 4) plain[4 + i] = (now ushr (8 * (3 - i))).toByte()
        decodeShortId(shortId).copyInto(plain, 8)
        // Sealed under the auth key with the ClientHello, its session id all zeros, as associated
        // data; the 16 sealed bytes and their tag then fill the session id.
        val zeroed = body.copyOf()
        ByteArray(32).copyInto(zeroed, offset)
        val message = engine.handshakeMessage(1, zeroed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, clientRandom.copyOfRange(20, 32)))
        cipher.updateAAD(message)
        val sealed = cipher.doFinal(plain)
        sealed.copyInto(message, 4 + offset)
        return message
    }

    private fun checkTemporaryCertificate(chain: List<ByteArray>): String? {
        val key = authKey ?: return "REALITY: no auth key"
        val leafDER = chain.firstOrNull() ?: return "REALITY: the server sent no certificate"
        val leaf = runCatching {
            CertificateFactory.getInstance("X.509").generateCertificate(leafDER.inputStream()) as X509Certificate
        }.getOrNull() ?: return "REALITY: the certificate does not parse"
        val encoded = leaf.publicKey.encoded
        // The Ed25519 key is the last 32 bytes of its SubjectPublicKeyInfo.
        if (!leaf.publicKey.algorithm.equals("Ed25519", true) && !leaf.publicKey.algorithm.equals("EdDSA", true)) {
            return "REALITY: the server answered as the real site ${spiderX.ifEmpty { "/" }}, not as a REALITY server"
        }
        val expected = Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }
            .doFinal(encoded.copyOfRange(encoded.size - 32, encoded.size))
        if (!MessageDigest.isEqual(expected, leaf.signature)) {
            return "REALITY: the certificate is not signed with this connection's auth key"
        }
        if (!engine.certificateVerifyVerified) return "REALITY: the server's CertificateVerify is missing or invalid"
        return null
    }

    companion object {
        private val CLIENT_VERSION = byteArrayOf(1, 8, 0)

        fun decodePublicKey(value: String): ByteArray? {
            val trimmed = value.trim().trimEnd('=')
            val bytes = runCatching { Base64.getUrlDecoder().decode(trimmed) }.getOrNull()
                ?: runCatching { Base64.getDecoder().decode(value.trim()) }.getOrNull()
            return bytes?.takeIf { it.size == 32 }
        }

        /** Up to 16 hex digits, zero-filled on the right to 8 bytes. */
        fun decodeShortId(value: String): ByteArray {
            val hex = value.trim()
            require(hex.length <= 16 && hex.length % 2 == 0 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                "REALITY: short-id must be up to 16 hex digits"
            }
            val out = ByteArray(8)
            for (i in 0 until hex.length / 2) out[i] = hex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
            return out
        }
    }
}
