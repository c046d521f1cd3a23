package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.KLVLESSTest
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * REALITY's ClientHello as its server reads it: the session id opens with the key the server
 * derives from its private key and the hello's X25519 share (HKDF-SHA256 over the first 20 bytes
 * of the random, "REALITY"), under the last 12 bytes of the random, with the hello (session id
 * zeroed) as associated data, and carries the time and the short id.
 */
class KLREALITYTLSSocketTest {
    @After
    fun tearDown() = KLRunManager.stop()

    @Test
    fun sessionIdOpensForTheServerKeyAndCarriesTimeAndShortId() {
        val serverKey = X25519PrivateKeyParameters(SecureRandom())
        val publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(serverKey.generatePublicKey().encoded)
        val socket = KLREALITYTLSSocket(KLTCPSocket(), "www.example.test", "0123abcd", publicKey, "chrome")
        val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val hello = socket.engine.buildClientHelloHandshakeMessage(random, ByteArray(32))

        val plain = openSessionId(hello, authKey(serverKey, hello))

        assertArrayEquals(byteArrayOf(0x01, 0x23, 0xab.toByte(), 0xcd.toByte(), 0, 0, 0, 0), plain.copyOfRange(8, 16))
        val seconds = plain.copyOfRange(4, 8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        assertTrue(abs(System.currentTimeMillis() / 1000 - seconds) < 60)
    }

    /**
     * VLESS over REALITY end to end: the engine's policy dials a loopback REALITY server that opens the
     * session id, answers with a temporary Ed25519 certificate whose signature is the HMAC-SHA512 of its
     * key under the connection's auth key (the JDK's TLS 1.3 server runs the handshake with it), and then
     * serves VLESS to an echo.
     */
    @Test
    fun vlessOverREALITYReachesEcho() {
        val serverKey = X25519PrivateKeyParameters(SecureRandom())
        val publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(serverKey.generatePublicKey().encoded)
        val uuid = UUID.randomUUID()
        val vless = KLVLESSTest.VLESSServer(uuid, webSocket = false)
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val shortIds = mutableListOf<String>()
        thread(isDaemon = true, name = "test-reality") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    client.use {
                        runCatching {
                            val input = DataInputStream(client.getInputStream())
                            val record = ByteArray(5).also { input.readFully(it) }
                            val hello = ByteArray(((record[3].toInt() and 0xff) shl 8) or (record[4].toInt() and 0xff)).also { input.readFully(it) }
                            val key = authKey(serverKey, hello)
                            val plain = openSessionId(hello, key)
                            synchronized(shortIds) { shortIds += plain.copyOfRange(8, 12).joinToString("") { "%02x".format(it) } }
                            val tls = temporaryCertificateContext(key).socketFactory
                                .createSocket(client, (record + hello).inputStream(), true) as SSLSocket
                            tls.useClientMode = false
                            tls.enabledProtocols = arrayOf("TLSv1.3")
                            vless.serve(tls.inputStream, tls.outputStream)
                        }
                    }
                }
            }
        }
        val echo = ProxyingTestSupport.newEcho()
        val ports = ProxyingTestSupport.startEngine(
            proxy = "vl-reality = vless, 127.0.0.1, ${server.localPort}, uuid=$uuid, reality=true, public-key=$publicKey, short-id=0123abcd, sni=www.example.test",
            rule = "DST-PORT,$echo,vl-reality\nFINAL,DIRECT",
        )
        try {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("through reality", ProxyingTestSupport.echoOnce(it, "through reality"))
            }
            assertEquals(listOf("0123abcd"), shortIds)
            assertEquals(1, vless.carried)
        } finally {
            server.close()
        }
    }

    /** The auth key the REALITY server derives: X25519 with the hello's share, HKDF-SHA256 over the random's first 20 bytes. */
    private fun authKey(serverKey: X25519PrivateKeyParameters, hello: ByteArray): ByteArray {
        val shared = ByteArray(32)
        X25519Agreement().apply { init(serverKey) }.calculateAgreement(X25519PublicKeyParameters(x25519Share(hello), 0), shared, 0)
        return ByteArray(32).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, hello.copyOfRange(6, 26), "REALITY".toByteArray())) }.generateBytes(it, 0, 32)
        }
    }

    /** The session id opened under the random's last 12 bytes, with the hello (session id zeroed) as associated data. */
    private fun openSessionId(hello: ByteArray, authKey: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(authKey, "AES"), GCMParameterSpec(128, hello.copyOfRange(26, 38)))
            updateAAD(hello.copyOf().also { ByteArray(32).copyInto(it, 39) })
        }.doFinal(hello.copyOfRange(39, 71))

    /** A TLS 1.3 server context with a fresh Ed25519 key whose certificate's signature is HMAC-SHA512(auth key, public key). */
    private fun temporaryCertificateContext(authKey: ByteArray): SSLContext {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val raw = pair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }
        val hmacSigner = object : ContentSigner {
            private val body = ByteArrayOutputStream()
            override fun getAlgorithmIdentifier() = AlgorithmIdentifier(org.bouncycastle.asn1.edec.EdECObjectIdentifiers.id_Ed25519)
            override fun getOutputStream() = body
            override fun getSignature(): ByteArray = Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(authKey, "HmacSHA512")) }.doFinal(raw)
        }
        val builder: X509v3CertificateBuilder = JcaX509v3CertificateBuilder(
            X500Name("CN=www.example.test"), BigInteger.ONE, Date(System.currentTimeMillis() - 60_000),
            Date(System.currentTimeMillis() + 3_600_000), X500Name("CN=www.example.test"), pair.public,
        )
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(hmacSigner))
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("reality", pair.private, CharArray(0), arrayOf(certificate)) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers
        return SSLContext.getInstance("TLSv1.3").apply { init(managers, null, null) }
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
