package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * Loopback peers for the DNS tests: an authoritative test upstream served over UDP, TCP, DoT and
 * DoH (each with its own port), a stub client for the engine's DNS listener, and an engine start.
 * The wire encoding here is written independently of the engine's.
 */
internal object DNSTestSupport {
    val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    fun freePort(): Int = ProxyingTestSupport.freePort()

    /** Starts the engine with the given [General] lines and extra sections; returns its DNS port. */
    fun startEngine(general: String, sections: String = "", socksPort: Int = freePort()): Int {
        val dir = Files.createTempDirectory("kl-dns").toFile()
        KLRunManager.globalPath = KLPath("test").apply {
            configContentPath(dir.absolutePath)
            configTmpPath(dir.absolutePath)
            configShareParentPath(dir.absolutePath)
        }
        val text = "[General]\nloglevel = notify\ninterface = 127.0.0.1\nport = ${freePort()}\n" +
            "socks-interface = 127.0.0.1\nsocks-port = $socksPort\n$general\n\n[Rule]\nFINAL, DIRECT\n\n$sections\n"
        val dnsPort = freePort()
        KLRunManager.startWithConfiguration(KLConfiguration(content = text).apply { this.dnsPort = dnsPort })
        return dnsPort
    }

    class Reply(val id: Int, val rcode: Int, val addresses: List<String>, val ttls: List<Int>)

    /** A query for [name] with the given type, RD set. */
    fun query(name: String, type: Int = 1, id: Int = 0x1234): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.writeShort(id)
        data.writeShort(0x0100)
        data.writeShort(1)
        data.writeShort(0)
        data.writeShort(0)
        data.writeShort(0)
        for (label in name.split('.')) {
            data.writeByte(label.length)
            data.write(label.toByteArray())
        }
        data.writeByte(0)
        data.writeShort(type)
        data.writeShort(1)
        return out.toByteArray()
    }

    /** Reads the ID, rcode and the A/AAAA addresses of a response. */
    fun parse(message: ByteArray): Reply {
        val input = DataInputStream(message.inputStream())
        val id = input.readUnsignedShort()
        val rcode = input.readUnsignedShort() and 0x0F
        val qd = input.readUnsignedShort()
        val an = input.readUnsignedShort()
        input.skipBytes(4)
        fun skipName() {
            while (true) {
                val length = input.readUnsignedByte()
                if (length == 0) return
                if (length and 0xC0 == 0xC0) {
                    input.readUnsignedByte()
                    return
                }
                input.skipBytes(length)
            }
        }
        repeat(qd) {
            skipName()
            input.skipBytes(4)
        }
        val addresses = ArrayList<String>()
        val ttls = ArrayList<Int>()
        repeat(an) {
            skipName()
            val type = input.readUnsignedShort()
            input.readUnsignedShort()
            val ttl = input.readInt()
            val rdata = ByteArray(input.readUnsignedShort())
            input.readFully(rdata)
            if (type == 1 || type == 28) {
                addresses.add(InetAddress.getByAddress(rdata).hostAddress)
                ttls.add(ttl)
            }
        }
        return Reply(id, rcode, addresses, ttls)
    }

    /** Sends one query to the DNS listener at [port] on loopback and waits for the reply. */
    fun ask(port: Int, name: String, type: Int = 1, timeoutMillis: Int = 8000): Reply? =
        DatagramSocket(0, loopback).use { socket ->
            socket.soTimeout = timeoutMillis
            val request = query(name, type, (name.hashCode() and 0x7FFF) + type)
            socket.send(DatagramPacket(request, request.size, loopback, port))
            val buffer = ByteArray(65535)
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.getOrNull() ?: return null
            parse(buffer.copyOf(packet.length))
        }

    /**
     * The test upstream: answers A queries for the names in [addresses] with their address and
     * [ttl], NXDOMAIN with an SOA for names in [nxdomain], SERVFAIL for names in [servfail], and nothing at
     * all while [silent] holds. Every question it reads is kept in [questions] ("name/type").
     */
    class Upstream {
        val addresses = ConcurrentHashMap<String, String>()
        val nxdomain: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val servfail: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val questions = CopyOnWriteArrayList<String>()
        @Volatile var silent = false
        @Volatile var ttl = 300

        fun asked(name: String, type: Int = 1): Int = questions.count { it.equals("$name/$type", ignoreCase = true) }

        fun answer(request: ByteArray): ByteArray? {
            val input = DataInputStream(request.inputStream())
            val id = input.readUnsignedShort()
            input.skipBytes(10)
            val labels = ArrayList<String>()
            while (true) {
                val length = input.readUnsignedByte()
                if (length == 0) break
                val label = ByteArray(length)
                input.readFully(label)
                labels.add(String(label))
            }
            val type = input.readUnsignedShort()
            val qclass = input.readUnsignedShort()
            val name = labels.joinToString(".").lowercase()
            questions.add("$name/$type")
            if (silent) return null
            val address = addresses[name]?.takeIf { type == 1 }
            val rcode = when (name) {
                in nxdomain -> 3
                in servfail -> 2
                else -> 0
            }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.writeShort(id)
            data.writeShort(0x8180 or rcode)
            data.writeShort(1)
            data.writeShort(if (address != null) 1 else 0)
            data.writeShort(if (rcode == 3) 1 else 0)
            data.writeShort(0)
            // The question goes back spelled as it was asked.
            for (label in labels) {
                data.writeByte(label.length)
                data.write(label.toByteArray())
            }
            data.writeByte(0)
            data.writeShort(type)
            data.writeShort(qclass)
            if (address != null) {
                data.writeShort(0xC00C)
                data.writeShort(1)
                data.writeShort(1)
                data.writeInt(ttl)
                data.writeShort(4)
                data.write(InetAddress.getByName(address).address)
            }
            if (rcode == 3) {
                // The authority SOA of a negative answer: TTL 600, minimum 120.
                val soa = ByteArrayOutputStream()
                DataOutputStream(soa).apply {
                    for (part in listOf("ns", "admin")) {
                        writeByte(part.length)
                        write(part.toByteArray())
                        writeByte(4)
                        write("test".toByteArray())
                        writeByte(0)
                    }
                    for (value in listOf(1, 3600, 600, 86400, 120)) writeInt(value)
                }
                data.writeShort(0xC00C)
                data.writeShort(6)
                data.writeShort(1)
                data.writeInt(600)
                data.writeShort(soa.size())
                data.write(soa.toByteArray())
            }
            return out.toByteArray()
        }

        /** Serves this upstream over UDP; returns the port. */
        fun serveUDP(): Int {
            val socket = DatagramSocket(0, loopback)
            thread(isDaemon = true, name = "test-dns-udp") {
                val buffer = ByteArray(65535)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    runCatching { socket.receive(packet) }.getOrNull() ?: break
                    val reply = runCatching { answer(buffer.copyOf(packet.length)) }.getOrNull() ?: continue
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
            return socket.localPort
        }

        /** Serves this upstream over length-prefixed TCP, or over TLS with [tls]; returns the port. */
        fun serveStream(tls: SSLContext? = null): Int {
            val server = tls?.serverSocketFactory?.createServerSocket(0, 50, loopback) ?: ServerSocket(0, 50, loopback)
            thread(isDaemon = true, name = "test-dns-stream") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { serveConnection(it) } }
                }
            }
            return server.localPort
        }

        private fun serveConnection(client: Socket) {
            val input = DataInputStream(client.getInputStream())
            val output = DataOutputStream(client.getOutputStream())
            while (true) {
                val length = runCatching { input.readUnsignedShort() }.getOrNull() ?: return
                val request = ByteArray(length)
                input.readFully(request)
                val reply = answer(request) ?: continue
                output.writeShort(reply.size)
                output.write(reply)
                output.flush()
            }
        }

        /** Serves this upstream as DNS over HTTPS (POST /dns-query); returns the port. */
        fun serveHTTPS(tls: SSLContext): Int {
            val server = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.createContext("/dns-query") { exchange ->
                val reply = answer(exchange.requestBody.readBytes())
                if (reply == null) {
                    exchange.sendResponseHeaders(503, -1)
                } else {
                    exchange.responseHeaders.add("Content-Type", "application/dns-message")
                    exchange.sendResponseHeaders(200, reply.size.toLong())
                    exchange.responseBody.write(reply)
                }
                exchange.close()
            }
            server.start()
            return server.address.port
        }
    }

    /** A TLS context holding a fresh self-signed certificate for 127.0.0.1, trusting only itself. */
    val tls: SSLContext by lazy {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=127.0.0.1")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, keys.public)
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("test", keys.private, "test".toCharArray(), arrayOf(certificate))
        }
        SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "test".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers,
                null,
            )
        }
    }
}
