package com.CalreZa.KLNEKit.RawSocket.QUIC

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.AbstractMap
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import tech.kwik.agent15.TlsConstants
import tech.kwik.core.QuicConnection
import tech.kwik.core.QuicStream
import tech.kwik.core.log.NullLogger
import tech.kwik.core.server.ApplicationProtocolConnection
import tech.kwik.core.server.ApplicationProtocolConnectionFactory
import tech.kwik.core.server.ServerConnectionConfig
import tech.kwik.core.server.ServerConnector
import tech.kwik.qpack.Decoder
import tech.kwik.qpack.Encoder

/**
 * A QUIC server on loopback for the QUIC-family tests, over kwik's server side with a fresh
 * self-signed certificate. [onConnection] sees each new connection; [onStream] runs on its own
 * thread for every stream the client opens. With [salamanderKey] the server's UDP packets are
 * obfuscated the Hysteria2 Salamander way. The framing and crypto helpers below are written from
 * the protocol documents, apart from the engine's code.
 */
internal class QUICTestPeer(
    alpn: String,
    datagrams: Boolean = false,
    salamanderKey: ByteArray? = null,
    private val onConnection: (QuicConnection) -> Unit = {},
    private val onStream: (QuicConnection, QuicStream) -> Unit,
) : AutoCloseable {
    private val socket: DatagramSocket =
        if (salamanderKey != null) SalamanderSocket(salamanderKey) else DatagramSocket(0, loopback)
    val port: Int = socket.localPort
    /** The peer's certificate, for quic.test. */
    val certificate: X509Certificate
    private val connector: ServerConnector

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val name = X500Name("CN=quic.test")
        val now = System.currentTimeMillis()
        certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, keys.public)
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "quic.test")))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)),
        )
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("peer", keys.private, PASSWORD, arrayOf(certificate))
        }
        val config = ServerConnectionConfig.builder()
            .maxIdleTimeoutInSeconds(30)
            .maxOpenPeerInitiatedBidirectionalStreams(100)
            .maxOpenPeerInitiatedUnidirectionalStreams(100)
            .maxConnectionBufferSize(8_000_000)
            .maxBidirectionalStreamBufferSize(1_000_000)
            .maxUnidirectionalStreamBufferSize(1_000_000)
            .build()
        connector = ServerConnector.builder().withSocket(socket).withKeyStore(store, "peer", PASSWORD)
            .withConfiguration(config).withLogger(NullLogger()).build()
        connector.registerApplicationProtocol(alpn, object : ApplicationProtocolConnectionFactory {
            override fun createConnection(protocol: String, connection: QuicConnection): ApplicationProtocolConnection {
                onConnection(connection)
                return object : ApplicationProtocolConnection {
                    override fun acceptPeerInitiatedStream(stream: QuicStream) {
                        thread(isDaemon = true, name = "quic-test-peer-stream") {
                            runCatching { onStream(connection, stream) }
                        }
                    }
                }
            }

            override fun enableDatagramExtension() = datagrams
        })
        connector.start()
    }

    override fun close() = connector.close()

    /** Hysteria2 Salamander: an 8-byte salt, then the packet XORed with BLAKE2b-256(key || salt). */
    private class SalamanderSocket(private val key: ByteArray) : DatagramSocket(0, loopback) {
        private val random = SecureRandom()

        override fun send(packet: DatagramPacket) {
            val salt = ByteArray(8).also(random::nextBytes)
            val body = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
            val wrapped = salt + mask(body, salt)
            super.send(DatagramPacket(wrapped, wrapped.size, packet.socketAddress))
        }

        override fun receive(packet: DatagramPacket) {
            while (true) {
                val raw = DatagramPacket(ByteArray(65_535), 65_535)
                super.receive(raw)
                if (raw.length <= 8) continue
                val plain = mask(raw.data.copyOfRange(8, raw.length), raw.data.copyOf(8))
                plain.copyInto(packet.data, packet.offset, 0, minOf(plain.size, packet.data.size - packet.offset))
                packet.length = minOf(plain.size, packet.data.size - packet.offset)
                packet.socketAddress = raw.socketAddress
                return
            }
        }

        private fun mask(body: ByteArray, salt: ByteArray): ByteArray {
            val digest = Blake2bDigest(256).apply { update(key + salt, 0, key.size + salt.size) }
            val pad = ByteArray(32).also { digest.doFinal(it, 0) }
            return ByteArray(body.size) { (body[it].toInt() xor pad[it % 32].toInt()).toByte() }
        }
    }

    companion object {
        val loopback: InetAddress = InetAddress.getByName("127.0.0.1")
        private val PASSWORD = "peer".toCharArray()

        /** RFC 8446 7.5 TLS-Exporter over the server side's TLS state (SHA-256 suites). */
        fun exporter(connection: QuicConnection, label: ByteArray, context: ByteArray, length: Int): ByteArray {
            fun field(target: Any, name: String): Any {
                var type: Class<*>? = target.javaClass
                while (type != null) {
                    runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(target) }
                    type = type.superclass
                }
                error("no field $name")
            }
            val state = field(field(connection, "tlsEngine"), "state")
            val transcript = field(state, "transcriptHash")
            val handshake = transcript.javaClass.getMethod("getServerHash", TlsConstants.HandshakeType::class.java)
                .invoke(transcript, TlsConstants.HandshakeType.finished) as ByteArray
            val sha256 = MessageDigest.getInstance("SHA-256")
            val exporterMaster = expandLabel(field(state, "masterSecret") as ByteArray, "exp master".toByteArray(), handshake, 32)
            val secret = expandLabel(exporterMaster, label, sha256.digest(ByteArray(0)), 32)
            return expandLabel(secret, "exporter".toByteArray(), sha256.digest(context), length)
        }

        private fun expandLabel(secret: ByteArray, label: ByteArray, context: ByteArray, length: Int): ByteArray {
            val full = "tls13 ".toByteArray() + label
            val info = ByteBuffer.allocate(4 + full.size + context.size).putShort(length.toShort())
                .put(full.size.toByte()).put(full).put(context.size.toByte()).put(context).array()
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            val out = ByteArrayOutputStream()
            var block = ByteArray(0)
            var counter = 1
            while (out.size() < length) {
                mac.update(block)
                mac.update(info)
                mac.update(counter++.toByte())
                block = mac.doFinal()
                out.write(block)
            }
            return out.toByteArray().copyOf(length)
        }

        fun varint(value: Long): ByteArray = when {
            value < 64 -> byteArrayOf(value.toByte())
            value < 16_384 -> byteArrayOf((0x40 or (value shr 8).toInt()).toByte(), value.toByte())
            else -> ByteBuffer.allocate(4).putInt((0x80000000L or value).toInt()).array()
        }

        /** One QUIC varint from [input]; null at the end of the stream. */
        fun readVarint(input: InputStream): Long? {
            val first = input.read()
            if (first < 0) return null
            var value = (first and 0x3F).toLong()
            repeat((1 shl (first ushr 6)) - 1) { value = (value shl 8) or input.read().toLong() }
            return value
        }

        /** One HTTP/3 frame (type, payload) from [input]; null at the end of the stream. */
        fun readFrame(input: InputStream): Pair<Long, ByteArray>? {
            val type = readVarint(input) ?: return null
            val length = readVarint(input) ?: return null
            return type to input.readNBytes(length.toInt())
        }

        fun frame(type: Long, payload: ByteArray): ByteArray = varint(type) + varint(payload.size.toLong()) + payload

        /** A HEADERS frame from kwik's QPACK encoder. */
        fun headersFrame(vararg fields: Pair<String, String>): ByteArray {
            val section = Encoder.newBuilder().build()
                .compressHeaders(fields.map { AbstractMap.SimpleImmutableEntry(it.first, it.second) })
            return frame(1, section.array().copyOf(section.limit()))
        }

        fun decodeHeaders(section: ByteArray): Map<String, String> =
            Decoder.newBuilder().build().decodeStream(section.inputStream()).associate { it.key to it.value }

        /** Copies [input] to [output] until the end, then finishes [output]. */
        fun pump(input: InputStream, output: java.io.OutputStream) {
            runCatching {
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    output.flush()
                }
            }
            runCatching { output.close() }
        }
    }
}

/**
 * Sends [text] to [host]:[port] through the engine's SOCKS5 UDP ASSOCIATE on [socksPort] and
 * returns the first answer's payload, resending while the policy's QUIC connection comes up.
 */
internal fun socks5UdpEcho(socksPort: Int, host: String, port: Int, text: String): String {
    java.net.Socket(QUICTestPeer.loopback, socksPort).use { control ->
        control.soTimeout = 20_000
        val input = java.io.DataInputStream(control.getInputStream())
        val output = control.getOutputStream()
        output.write(byteArrayOf(5, 1, 0))
        input.readUnsignedByte(); input.readUnsignedByte()
        output.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
        repeat(4) { input.readUnsignedByte() }
        val relayHost = InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
        val relayPort = input.readUnsignedShort()
        DatagramSocket(0, QUICTestPeer.loopback).use { client ->
            val header = byteArrayOf(0, 0, 0, 1) + InetAddress.getByName(host).address +
                byteArrayOf((port shr 8).toByte(), port.toByte())
            val datagram = header + text.toByteArray()
            val answer = DatagramPacket(ByteArray(2048), 2048)
            repeat(6) {
                client.send(DatagramPacket(datagram, datagram.size, relayHost, relayPort))
                client.soTimeout = 3_000
                if (runCatching { client.receive(answer) }.isSuccess) {
                    return String(answer.data.copyOfRange(10, answer.length))
                }
            }
            return ""
        }
    }
}
