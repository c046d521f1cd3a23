package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * REALITY's ClientHello as its server reads it: the session id opens with the key the server
 * derives from its private key and the hello's X25519 share (HKDF-SHA256 over the first 20 bytes
 * of the random, "REALITY"), under the last 12 bytes of the random, with the hello (session id
 * zeroed) as associated data, and carries the time and the short id.
 */
class KLREALITYTLSSocketTest {
    @Test
    fun sessionIdOpensForTheServerKeyAndCarriesTimeAndShortId() {
        val serverKey = X25519PrivateKeyParameters(SecureRandom())
        val publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(serverKey.generatePublicKey().encoded)
        val socket = KLREALITYTLSSocket(KLTCPSocket(), "www.example.test", "0123abcd", publicKey, "chrome")
        val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val hello = socket.engine.buildClientHelloHandshakeMessage(random, ByteArray(32))

        val shared = ByteArray(32)
        X25519Agreement().apply { init(serverKey) }.calculateAgreement(X25519PublicKeyParameters(x25519Share(hello), 0), shared, 0)
        val authKey = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, random.copyOfRange(0, 20), "REALITY".toByteArray())) }.generateBytes(authKey, 0, 32)
        val aad = hello.copyOf().also { ByteArray(32).copyInto(it, 39) }
        val plain = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(authKey, "AES"), GCMParameterSpec(128, random.copyOfRange(20, 32)))
            updateAAD(aad)
        }.doFinal(hello.copyOfRange(39, 71))

        assertArrayEquals(byteArrayOf(0x01, 0x23, 0xab.toByte(), 0xcd.toByte(), 0, 0, 0, 0), plain.copyOfRange(8, 16))
        val seconds = plain.copyOfRange(4, 8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        assertTrue(abs(System.currentTimeMillis() / 1000 - seconds) < 60)
    }

    /** The X25519 key of the hello's key_share extension. */
    private fun x25519Share(hello: ByteArray): ByteArray {
        fun u16(at: Int) = ((hello[at].toInt() and 0xff) shl 8) or (hello[at + 1].toInt() and 0xff)
        var p = 4 + 2 + 32
        p += 1 + (hello[p].toInt() and 0xff)
        p += 2 + u16(p)
        p += 1 + (hello[p].toInt() and 0xff)
        val end = p + 2 + u16(p)
        p += 2
        while (p < end) {
            val type = u16(p)
            val length = u16(p + 2)
            if (type == 51) {
                var q = p + 6
                while (q < p + 4 + length) {
                    val group = u16(q)
                    val size = u16(q + 2)
                    if (group == 0x001d) return hello.copyOfRange(q + 4, q + 4 + size)
                    q += 4 + size
                }
            }
            p += 4 + length
        }
        throw AssertionError("no X25519 key share")
    }
}
