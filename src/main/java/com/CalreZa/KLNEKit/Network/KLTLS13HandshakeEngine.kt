package com.CalreZa.KLNEKit.Network

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The client side of a TLS 1.3 handshake (RFC 8446) run by hand, so that the ClientHello can look
 * like a browser's (profile: chrome, firefox, safari, ios) and protocols built on TLS (ShadowTLS,
 * REALITY) can shape it. The caller moves the bytes: it sends [buildClientHelloHandshakeMessage]
 * framed by [tlsRecord], feeds what the server sends to [processHandshakeRecords], answers a
 * HelloRetryRequest, checks the server with [verifyServerCertificate] and sends
 * [buildClientFinishedRecord]; then application data goes through [encryptApplicationData] and
 * [openApplicationRecord]. Key exchange is X25519 or P-256; the ciphers are AES-GCM and
 * ChaCha20-Poly1305.
 */
class KLTLS13HandshakeEngine(
    private val serverName: String,
    private val applicationProtocols: List<String>,
    browserFingerprint: String,
) {
    /** The fingerprint profile the ClientHello follows. */
    val profile: String = browserFingerprint.lowercase(Locale.ROOT).let { if (it in PROFILES) it else "chrome" }

    var skipPeerAuthentication: Boolean = false

    /** Trust anchors that replace the system's (tests). */
    var trustAnchorsForTesting: KeyStore? = null

    /** Checks the certificate chain in place of the PKI (REALITY); non-null is the failure. */
    var peerCertificateChainCheck: ((List<ByteArray>) -> String?)? = null

    var needsHelloRetry: Boolean = false
        private set
    var handshakeComplete: Boolean = false
        private set
    var peerClosed: Boolean = false
        private set
    var certificateVerifyVerified: Boolean = false
        private set
    var echAccepted: Boolean = false
        private set
    var negotiatedALPN: String? = null
        private set
    var serverRandom: ByteArray? = null
        private set
    var peerCertificateChainDER: List<ByteArray> = emptyList()
        private set

    /** The X25519 private key of the key share offered (REALITY derives its auth key from it). */
    var x25519PrivateKey: ByteArray? = null
        private set

    private val random = SecureRandom()
    private val grease = IntArray(4) { greaseValue() }
    private var sessionIdMutator: ((ByteArray, Int, ByteArray?, ByteArray) -> ByteArray)? = null
    private var applicationRecordTransform: ((ByteArray) -> ByteArray?)? = null
    private var echConfig: KLECHConfig? = null

    private var clientRandom = ByteArray(32)
    private var sessionId = ByteArray(0)
    private var p256KeyPair: java.security.KeyPair? = null
    private var retryGroup = 0
    private var retryCookie: ByteArray? = null
    private var middleboxCCSSent = false
    private var transcript = ByteArrayOutputStream()
    private var firstClientHello: ByteArray? = null

    private var suite = 0
    private var handshakeSecret = ByteArray(0)
    private var clientHandshakeSecret = ByteArray(0)
    private var serverHandshakeSecret = ByteArray(0)
    private var clientApplicationSecret = ByteArray(0)
    private var serverApplicationSecret = ByteArray(0)
    private var readKey: TrafficKey? = null
    private var writeKey: TrafficKey? = null
    private var certificateRequestContext: ByteArray? = null
    private var serverHelloSeen = false
    private var serverFinishedSeen = false

    private var recordBuffer = ByteArray(0)
    private var handshakeBuffer = ByteArray(0)
    private var unconsumed = ByteArray(0)

    private class TrafficKey(val suite: Int, val key: ByteArray, val iv: ByteArray) {
        var sequence = 0L
    }

    fun setSessionIdMutator(mutator: (body: ByteArray, sessionIdOffset: Int, keySharePrivateKey: ByteArray?, clientRandom: ByteArray) -> ByteArray) {
        sessionIdMutator = mutator
    }

    /** Handshake-time application records (type 23) pass here first; null leaves one unchanged. */
    fun setHandshakeApplicationRecordTransform(transform: (ByteArray) -> ByteArray?) {
        applicationRecordTransform = transform
    }

    /**
     * Encrypted Client Hello is not built by this engine: with a configuration set, the
     * ClientHello is refused rather than sending the server name in the clear.
     */
    fun configureECH(config: KLECHConfig, innerRandom: ByteArray, publicName: String?) {
        echConfig = config
    }

    fun buildClientHelloHandshakeMessage(clientRandom: ByteArray, sessionId: ByteArray): ByteArray {
        if (echConfig != null) throw UnsupportedOperationException("TLS: Encrypted Client Hello is not supported by this engine")
        this.clientRandom = clientRandom.copyOf()
        this.sessionId = sessionId.copyOf()
        val message = clientHello()
        transcript = ByteArrayOutputStream()
        transcript.write(message)
        firstClientHello = message
        return message
    }

    fun buildHelloRetryClientHelloHandshakeMessage(): ByteArray {
        check(needsHelloRetry) { "TLS: no HelloRetryRequest to answer" }
        needsHelloRetry = false
        val message = clientHello()
        transcript.write(message)
        return message
    }

    /** The compatibility ChangeCipherSpec record, once. */
    fun takeMiddleboxChangeCipherSpec(): ByteArray? {
        if (middleboxCCSSent) return null
        middleboxCCSSent = true
        return byteArrayOf(20, 3, 3, 0, 1, 1)
    }

    fun processHandshakeRecords(data: ByteArray) {
        recordBuffer += data
        while (!handshakeComplete && !needsHelloRetry && recordBuffer.size >= 5) {
            val type = recordBuffer[0].toInt() and 0xff
            val length = uint16(recordBuffer, 3)
            if (length > MAXIMUM_CIPHERTEXT) throw IllegalArgumentException("TLS record too long: $length")
            if (recordBuffer.size < 5 + length) return
            val header = recordBuffer.copyOfRange(0, 5)
            var body = recordBuffer.copyOfRange(5, 5 + length)
            recordBuffer = recordBuffer.copyOfRange(5 + length, recordBuffer.size)
            when (type) {
                CONTENT_CHANGE_CIPHER_SPEC -> Unit
                CONTENT_ALERT -> throw IllegalStateException("TLS alert from the server: ${describeAlert(body)}")
                CONTENT_HANDSHAKE -> {
                    if (readKey != null) throw IllegalStateException("TLS: plaintext handshake after ServerHello")
                    handshakeBuffer += body
                    processHandshakeMessages()
                }
                CONTENT_APPLICATION_DATA -> {
                    val key = readKey ?: throw IllegalStateException("TLS: encrypted record before ServerHello")
                    applicationRecordTransform?.invoke(body)?.let { body = it }
                    val restoredHeader = tlsRecordHeader(type, uint16(header, 1), body.size)
                    val (innerType, plaintext) = open(key, restoredHeader, body)
                    when (innerType) {
                        CONTENT_HANDSHAKE -> {
                            handshakeBuffer += plaintext
                            processHandshakeMessages()
                        }
                        CONTENT_ALERT -> throw IllegalStateException("TLS alert from the server: ${describeAlert(plaintext)}")
                        else -> throw IllegalStateException("TLS: unexpected record type $innerType during the handshake")
                    }
                }
                else -> throw IllegalStateException("TLS: unexpected record type $type")
            }
        }
        if (handshakeComplete) {
            unconsumed = recordBuffer
            recordBuffer = ByteArray(0)
        }
    }

    /** Records that came behind the server's Finished, still encrypted. */
    fun takeUnconsumedBytes(): ByteArray = unconsumed.also { unconsumed = ByteArray(0) }

    /** Null when the server's certificate is acceptable for peerName, else why not. */
    fun verifyServerCertificate(peerName: String, skipVerify: Boolean): String? {
        peerCertificateChainCheck?.let { return it(peerCertificateChainDER) }
        if (skipVerify || skipPeerAuthentication) return null
        if (peerCertificateChainDER.isEmpty()) return "TLS: the server sent no certificate"
        if (!certificateVerifyVerified) return "TLS: the server's CertificateVerify is missing or invalid"
        if (!validateCertificateChain(peerCertificateChainDER, peerName, failClosedWhenUnavailable = true)) {
            return "TLS: the certificate chain is not trusted for $peerName"
        }
        return null
    }

    fun validateCertificateChain(chainDER: List<ByteArray>, serverName: String, failClosedWhenUnavailable: Boolean): Boolean {
        val chain = runCatching { certificates(chainDER) }.getOrNull() ?: return false
        if (chain.isEmpty()) return false
        val trustManager = runCatching { trustManager() }.getOrNull() ?: return !failClosedWhenUnavailable
        val trusted = runCatching { trustManager.checkServerTrusted(chain.toTypedArray(), "UNKNOWN") }.isSuccess
        return trusted && (serverName.isEmpty() || certificateCoversHost(chain[0], serverName))
    }

    /** The client's Finished (with an empty Certificate when one was asked for), in records. */
    fun buildClientFinishedRecord(): ByteArray {
        check(handshakeComplete) { "TLS: the handshake is not complete" }
        val output = ByteArrayOutputStream()
        takeMiddleboxChangeCipherSpec()?.let { output.write(it) }
        val key = writeKey!!
        certificateRequestContext?.let { context ->
            val body = ByteArrayOutputStream().apply {
                write(context.size)
                write(context)
                write(byteArrayOf(0, 0, 0))
            }.toByteArray()
            val certificate = handshakeMessage(11, body)
            transcript.write(certificate)
            output.write(seal(key, CONTENT_HANDSHAKE, certificate))
        }
        val finishedKey = expandLabel(clientHandshakeSecret, "finished", ByteArray(0), hashLength())
        val finished = handshakeMessage(20, hmac(finishedKey, transcriptHash(), macAlgorithm()))
        transcript.write(finished)
        output.write(seal(key, CONTENT_HANDSHAKE, finished))
        writeKey = trafficKey(clientApplicationSecret)
        return output.toByteArray()
    }

    fun encryptApplicationData(data: ByteArray): ByteArray {
        val key = writeKey ?: throw IllegalStateException("TLS: no application keys yet")
        val output = ByteArrayOutputStream(data.size + 32)
        var offset = 0
        do {
            val chunk = minOf(MAXIMUM_PLAINTEXT, data.size - offset)
            output.write(seal(key, CONTENT_APPLICATION_DATA, data.copyOfRange(offset, offset + chunk)))
            offset += chunk
        } while (offset < data.size)
        return output.toByteArray()
    }

    /**
     * Opens one application-phase record body: application data comes back, a close_notify marks
     * [peerClosed], NewSessionTicket and KeyUpdate are taken in, any other alert throws.
     */
    fun openApplicationRecord(type: Int, body: ByteArray): ByteArray {
        if (type == CONTENT_CHANGE_CIPHER_SPEC) return ByteArray(0)
        if (type != CONTENT_APPLICATION_DATA) throw IllegalStateException("TLS: unexpected record type $type")
        val key = readKey ?: throw IllegalStateException("TLS: no application keys yet")
        val (innerType, plaintext) = open(key, tlsRecordHeader(type, 0x0303, body.size), body)
        return when (innerType) {
            CONTENT_APPLICATION_DATA -> plaintext
            CONTENT_ALERT -> {
                if (plaintext.size >= 2 && plaintext[1].toInt() == 0) {
                    peerClosed = true
                    ByteArray(0)
                } else {
                    throw IllegalStateException("TLS alert from the server: ${describeAlert(plaintext)}")
                }
            }
            CONTENT_HANDSHAKE -> {
                postHandshakeMessages(plaintext)
                ByteArray(0)
            }
            else -> throw IllegalStateException("TLS: unexpected inner record type $innerType")
        }
    }

    /**
     * True when every record (header and body) opens as an alert under the current read key; they
     * are then taken in (a close_notify marks [peerClosed]). Otherwise nothing changes.
     */
    fun takeTrailingAlerts(records: List<ByteArray>): Boolean {
        val key = readKey ?: return false
        if (records.isEmpty()) return false
        val start = key.sequence
        var closeNotify = false
        for (record in records) {
            if (record.size < 5 || (record[0].toInt() and 0xff) != CONTENT_APPLICATION_DATA) {
                key.sequence = start
                return false
            }
            val opened = runCatching { open(key, record.copyOfRange(0, 5), record.copyOfRange(5, record.size)) }.getOrNull()
            if (opened == null || opened.first != CONTENT_ALERT) {
                key.sequence = start
                return false
            }
            if (opened.second.size >= 2 && opened.second[1].toInt() == 0) closeNotify = true
        }
        if (closeNotify) peerClosed = true
        return true
    }

    fun tlsRecordHeader(type: Int, version: Int, length: Int): ByteArray =
        byteArrayOf(type.toByte(), (version ushr 8).toByte(), version.toByte(), (length ushr 8).toByte(), length.toByte())

    /** Frames payload into records of at most 16384 bytes. */
    fun tlsRecord(type: Int, version: Int, payload: ByteArray): ByteArray {
        val output = ByteArrayOutputStream(payload.size + 5)
        var offset = 0
        do {
            val chunk = minOf(MAXIMUM_PLAINTEXT, payload.size - offset)
            output.write(tlsRecordHeader(type, version, chunk))
            output.write(payload, offset, chunk)
            offset += chunk
        } while (offset < payload.size)
        return output.toByteArray()
    }

    fun handshakeMessage(type: Int, body: ByteArray): ByteArray =
        byteArrayOf(type.toByte(), (body.size ushr 16).toByte(), (body.size ushr 8).toByte(), body.size.toByte()) + body

    fun hmac(key: ByteArray, data: ByteArray, algorithm: String): ByteArray =
        Mac.getInstance(algorithm).apply { init(SecretKeySpec(key, algorithm)) }.doFinal(data)

    // ClientHello

    private fun clientHello(): ByteArray {
        val keyShares = keyShareEntries()
        val body = ByteArrayOutputStream()
        body.write(byteArrayOf(3, 3))
        body.write(clientRandom)
        body.write(sessionId.size)
        val sessionIdOffset = 2 + 32 + 1
        body.write(sessionId)
        writeVector16(body, u16List(cipherSuites()))
        body.write(byteArrayOf(1, 0))
        val extensions = ByteArrayOutputStream()
        for (type in extensionOrder()) {
            val data = extensionData(type, keyShares) ?: continue
            writeU16(extensions, type)
            writeVector16(extensions, data)
        }
        // A HelloRetryRequest's cookie goes back in the retried hello.
        retryCookie?.let { cookie ->
            writeU16(extensions, 44)
            writeVector16(extensions, ByteArrayOutputStream().apply { writeVector16(this, cookie) }.toByteArray())
        }
        // Chrome and Safari pad the hello to 512 bytes when it would end between 256 and 511.
        if (profile != "firefox") {
            val length = 4 + body.size() + 2 + extensions.size()
            if (length in 256..511) {
                val padding = maxOf(1, 512 - length - 4)
                writeU16(extensions, 21)
                writeVector16(extensions, ByteArray(padding))
            }
        }
        writeVector16(body, extensions.toByteArray())
        val bytes = body.toByteArray()
        val mutator = sessionIdMutator ?: return handshakeMessage(1, bytes)
        return mutator(bytes, sessionIdOffset, x25519PrivateKey, clientRandom)
    }

    private fun cipherSuites(): List<Int> = when (profile) {
        "firefox" -> listOf(0x1301, 0x1303, 0x1302, 0xc02b, 0xc02f, 0xcca9, 0xcca8, 0xc02c, 0xc030, 0xc00a, 0xc009, 0xc013, 0xc014, 0x009c, 0x009d, 0x002f, 0x0035)
        "safari", "ios" -> listOf(grease[0], 0x1301, 0x1302, 0x1303, 0xc02c, 0xc02b, 0xcca9, 0xc030, 0xc02f, 0xcca8, 0xc00a, 0xc009, 0xc014, 0xc013, 0x009d, 0x009c, 0x0035, 0x002f, 0xc008, 0xc012, 0x000a)
        else -> listOf(grease[0], 0x1301, 0x1302, 0x1303, 0xc02b, 0xc02f, 0xc02c, 0xc030, 0xcca9, 0xcca8, 0xc013, 0xc014, 0x009c, 0x009d, 0x002f, 0x0035)
    }

    private fun extensionOrder(): List<Int> = when (profile) {
        "firefox" -> listOf(0, 23, 65281, 10, 11, 35, 16, 5, 34, 51, 43, 13, 45, 28)
        "safari", "ios" -> listOf(GREASE_EXTENSION_FIRST, 0, 23, 65281, 10, 11, 16, 5, 13, 18, 51, 45, 43, GREASE_EXTENSION_LAST)
        // Chrome sends its extensions in a new random order on every connection.
        else -> listOf(GREASE_EXTENSION_FIRST) +
            listOf(0, 23, 65281, 10, 11, 35, 16, 5, 13, 18, 51, 45, 43).shuffled(random) +
            listOf(GREASE_EXTENSION_LAST)
    }

    private fun extensionData(type: Int, keyShares: ByteArray): ByteArray? = when (type) {
        GREASE_EXTENSION_FIRST -> ByteArray(0)
        GREASE_EXTENSION_LAST -> byteArrayOf(0)
        0 -> if (serverName.isEmpty() || isIPAddress(serverName)) null else {
            val name = serverName.toByteArray(Charsets.US_ASCII)
            val entry = ByteArrayOutputStream().apply { write(0); writeVector16(this, name) }.toByteArray()
            ByteArrayOutputStream().apply { writeVector16(this, entry) }.toByteArray()
        }
        23, 35, 18 -> ByteArray(0)
        65281 -> byteArrayOf(0)
        10 -> ByteArrayOutputStream().apply { writeVector16(this, u16List(supportedGroups())) }.toByteArray()
        11 -> byteArrayOf(1, 0)
        16 -> if (applicationProtocols.isEmpty()) null else {
            val list = ByteArrayOutputStream()
            applicationProtocols.forEach { list.write(it.length); list.write(it.toByteArray(Charsets.US_ASCII)) }
            ByteArrayOutputStream().apply { writeVector16(this, list.toByteArray()) }.toByteArray()
        }
        5 -> byteArrayOf(1, 0, 0, 0, 0)
        34 -> ByteArrayOutputStream().apply { writeVector16(this, u16List(listOf(0x0403, 0x0503, 0x0603, 0x0203))) }.toByteArray()
        13 -> ByteArrayOutputStream().apply { writeVector16(this, u16List(SIGNATURE_SCHEMES)) }.toByteArray()
        51 -> ByteArrayOutputStream().apply { writeVector16(this, keyShares) }.toByteArray()
        45 -> byteArrayOf(1, 1)
        43 -> {
            val versions = if (profile == "firefox") listOf(0x0304, 0x0303) else listOf(grease[1], 0x0304, 0x0303)
            ByteArrayOutputStream().apply { write(versions.size * 2); write(u16List(versions)) }.toByteArray()
        }
        28 -> byteArrayOf(0x40, 0x01)
        else -> null
    }

    private fun supportedGroups(): List<Int> = when (profile) {
        "firefox" -> listOf(X25519, SECP256R1, 0x0018, 0x0019, 0x0100, 0x0101)
        else -> listOf(grease[2], X25519, SECP256R1, 0x0018)
    }

    private fun keyShareEntries(): ByteArray {
        val output = ByteArrayOutputStream()
        val groups = when {
            retryGroup != 0 -> listOf(retryGroup)
            profile == "firefox" -> listOf(X25519, SECP256R1)
            else -> listOf(grease[2], X25519)
        }
        for (group in groups) {
            writeU16(output, group)
            when (group) {
                X25519 -> {
                    val privateKey = X25519PrivateKeyParameters(random)
                    x25519PrivateKey = privateKey.encoded
                    writeVector16(output, privateKey.generatePublicKey().encoded)
                }
                SECP256R1 -> {
                    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()
                    p256KeyPair = pair
                    writeVector16(output, encodeP256(pair.public as java.security.interfaces.ECPublicKey))
                }
                else -> writeVector16(output, byteArrayOf(0))
            }
        }
        return output.toByteArray()
    }

    // Server flight

    private fun processHandshakeMessages() {
        while (handshakeBuffer.size >= 4 && !handshakeComplete && !needsHelloRetry) {
            val type = handshakeBuffer[0].toInt() and 0xff
            val length = ((handshakeBuffer[1].toInt() and 0xff) shl 16) or uint16(handshakeBuffer, 2)
            if (handshakeBuffer.size < 4 + length) return
            val message = handshakeBuffer.copyOfRange(0, 4 + length)
            handshakeBuffer = handshakeBuffer.copyOfRange(4 + length, handshakeBuffer.size)
            val body = message.copyOfRange(4, message.size)
            when (type) {
                2 -> serverHello(message, body)
                8 -> {
                    transcript.write(message)
                    encryptedExtensions(body)
                }
                13 -> {
                    transcript.write(message)
                    certificateRequestContext = body.copyOfRange(1, 1 + (body[0].toInt() and 0xff))
                }
                11 -> {
                    transcript.write(message)
                    certificate(body)
                }
                25 -> {
                    transcript.write(message)
                    certificate(decompressedCertificate(body))
                }
                15 -> {
                    certificateVerify(body)
                    transcript.write(message)
                }
                20 -> serverFinished(message, body)
                else -> throw IllegalStateException("TLS: unexpected handshake message $type")
            }
        }
    }

    private fun serverHello(message: ByteArray, body: ByteArray) {
        if (serverHelloSeen) throw IllegalStateException("TLS: a second ServerHello")
        var p = 2
        val random = body.copyOfRange(p, p + 32)
        p += 32
        p += 1 + (body[p].toInt() and 0xff)
        val cipherSuite = uint16(body, p)
        p += 3
        var version = 0x0303
        var group = 0
        var share = ByteArray(0)
        var cookie: ByteArray? = null
        val end = p + 2 + uint16(body, p)
        p += 2
        while (p + 4 <= end) {
            val type = uint16(body, p)
            val length = uint16(body, p + 2)
            val data = body.copyOfRange(p + 4, p + 4 + length)
            when (type) {
                43 -> version = uint16(data, 0)
                51 -> {
                    group = uint16(data, 0)
                    if (data.size > 2) share = data.copyOfRange(4, 4 + uint16(data, 2))
                }
                44 -> cookie = data.copyOfRange(2, 2 + uint16(data, 0))
            }
            p += 4 + length
        }
        if (version != 0x0304) throw IllegalStateException("TLS: the server did not negotiate TLS 1.3")
        if (cipherSuite !in SUPPORTED_SUITES) throw IllegalStateException("TLS: unsupported cipher suite 0x${cipherSuite.toString(16)}")
        if (random.contentEquals(HELLO_RETRY_RANDOM)) {
            if (retryGroup != 0) throw IllegalStateException("TLS: a second HelloRetryRequest")
            if (group != X25519 && group != SECP256R1) throw IllegalStateException("TLS: HelloRetryRequest for unsupported group $group")
            suite = cipherSuite
            // The transcript restarts from a message_hash of the first ClientHello.
            val first = transcript.toByteArray()
            transcript = ByteArrayOutputStream()
            transcript.write(handshakeMessage(254, digest(first)))
            transcript.write(message)
            retryGroup = group
            retryCookie = cookie
            needsHelloRetry = true
            return
        }
        serverHelloSeen = true
        suite = cipherSuite
        serverRandom = random
        transcript.write(message)
        val secret = when (group) {
            X25519 -> {
                val privateKey = X25519PrivateKeyParameters(x25519PrivateKey ?: throw IllegalStateException("TLS: no X25519 share offered"), 0)
                ByteArray(32).also { X25519Agreement().apply { init(privateKey) }.calculateAgreement(X25519PublicKeyParameters(share, 0), it, 0) }
            }
            SECP256R1 -> {
                val pair = p256KeyPair ?: throw IllegalStateException("TLS: no P-256 share offered")
                KeyAgreement.getInstance("ECDH").apply {
                    init(pair.private)
                    doPhase(decodeP256(share, pair.public as java.security.interfaces.ECPublicKey), true)
                }.generateSecret()
            }
            else -> throw IllegalStateException("TLS: the server chose key share group $group")
        }
        val zero = ByteArray(hashLength())
        val early = extract(zero, zero)
        handshakeSecret = extract(deriveSecret(early, "derived", emptyHash()), secret)
        val hash = transcriptHash()
        clientHandshakeSecret = expandLabel(handshakeSecret, "c hs traffic", hash, hashLength())
        serverHandshakeSecret = expandLabel(handshakeSecret, "s hs traffic", hash, hashLength())
        readKey = trafficKey(serverHandshakeSecret)
        writeKey = trafficKey(clientHandshakeSecret)
    }

    private fun encryptedExtensions(body: ByteArray) {
        var p = 2
        val end = 2 + uint16(body, 0)
        while (p + 4 <= end) {
            val type = uint16(body, p)
            val length = uint16(body, p + 2)
            if (type == 16 && length >= 3) {
                val size = body[p + 6].toInt() and 0xff
                negotiatedALPN = String(body, p + 7, size, Charsets.US_ASCII)
            }
            p += 4 + length
        }
    }

    private fun certificate(body: ByteArray) {
        var p = 1 + (body[0].toInt() and 0xff)
        val end = p + 3 + uint24(body, p)
        p += 3
        val chain = ArrayList<ByteArray>()
        while (p + 3 <= end) {
            val length = uint24(body, p)
            chain += body.copyOfRange(p + 3, p + 3 + length)
            p += 3 + length
            p += 2 + uint16(body, p)
        }
        peerCertificateChainDER = chain
    }

    private fun decompressedCertificate(body: ByteArray): ByteArray {
        val algorithm = uint16(body, 0)
        val compressed = body.copyOfRange(8, 8 + uint24(body, 5))
        if (!KLTLSCertificateDecompressor.canDecompress(algorithm)) throw IllegalStateException("TLS: certificate compression $algorithm is not supported")
        return KLTLSCertificateDecompressor.decompress(compressed, algorithm, uint24(body, 2))
            ?: throw IllegalStateException("TLS: bad compressed certificate")
    }

    private fun certificateVerify(body: ByteArray) {
        val scheme = uint16(body, 0)
        val signature = body.copyOfRange(4, 4 + uint16(body, 2))
        val content = ByteArray(64) { 0x20 } + "TLS 1.3, server CertificateVerify".toByteArray(Charsets.US_ASCII) + byteArrayOf(0) + transcriptHash()
        certificateVerifyVerified = runCatching {
            val leaf = certificates(listOf(peerCertificateChainDER.first())).first()
            verifySignature(scheme, leaf.publicKey, content, signature)
        }.getOrDefault(false)
    }

    private fun serverFinished(message: ByteArray, body: ByteArray) {
        val finishedKey = expandLabel(serverHandshakeSecret, "finished", ByteArray(0), hashLength())
        val expected = hmac(finishedKey, transcriptHash(), macAlgorithm())
        if (!MessageDigest.isEqual(expected, body)) throw IllegalStateException("TLS: the server's Finished does not verify")
        transcript.write(message)
        serverFinishedSeen = true
        val master = extract(deriveSecret(handshakeSecret, "derived", emptyHash()), ByteArray(hashLength()))
        val hash = transcriptHash()
        clientApplicationSecret = expandLabel(master, "c ap traffic", hash, hashLength())
        serverApplicationSecret = expandLabel(master, "s ap traffic", hash, hashLength())
        readKey = trafficKey(serverApplicationSecret)
        handshakeComplete = true
    }

    private fun postHandshakeMessages(data: ByteArray) {
        var p = 0
        while (p + 4 <= data.size) {
            val type = data[p].toInt() and 0xff
            val length = ((data[p + 1].toInt() and 0xff) shl 16) or uint16(data, p + 2)
            when (type) {
                4 -> Unit
                // A KeyUpdate moves the server's sending key forward.
                24 -> {
                    serverApplicationSecret = expandLabel(serverApplicationSecret, "traffic upd", ByteArray(0), hashLength())
                    readKey = trafficKey(serverApplicationSecret)
                }
                else -> throw IllegalStateException("TLS: unexpected post-handshake message $type")
            }
            p += 4 + length
        }
    }

    // Records

    private fun seal(key: TrafficKey, type: Int, plaintext: ByteArray): ByteArray {
        val inner = plaintext + byteArrayOf(type.toByte())
        val length = inner.size + 16
        val header = tlsRecordHeader(CONTENT_APPLICATION_DATA, 0x0303, length)
        return header + aead(key, true, nonce(key), header, inner)
    }

    private fun open(key: TrafficKey, header: ByteArray, body: ByteArray): Pair<Int, ByteArray> {
        val inner = aead(key, false, nonce(key), header, body)
        var end = inner.size - 1
        while (end >= 0 && inner[end].toInt() == 0) end--
        if (end < 0) throw IllegalStateException("TLS: a record without a content type")
        return (inner[end].toInt() and 0xff) to inner.copyOfRange(0, end)
    }

    private fun nonce(key: TrafficKey): ByteArray {
        val nonce = key.iv.copyOf()
        val sequence = key.sequence++
        for (i in 0 until 8) {
            nonce[nonce.size - 1 - i] = (nonce[nonce.size - 1 - i].toInt() xor (sequence ushr (8 * i)).toInt()).toByte()
        }
        return nonce
    }

    private fun aead(key: TrafficKey, encrypt: Boolean, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        if (key.suite == 0x1303) {
            val cipher = ChaCha20Poly1305()
            cipher.init(encrypt, AEADParameters(KeyParameter(key.key), 128, nonce, aad))
            val output = ByteArray(cipher.getOutputSize(input.size))
            val offset = cipher.processBytes(input, 0, input.size, output, 0)
            cipher.doFinal(output, offset)
            output
        } else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key.key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad)
            cipher.doFinal(input)
        }

    private fun trafficKey(secret: ByteArray): TrafficKey {
        val keyLength = if (suite == 0x1301) 16 else 32
        return TrafficKey(suite, expandLabel(secret, "key", ByteArray(0), keyLength), expandLabel(secret, "iv", ByteArray(0), 12))
    }

    // Key schedule

    private fun hashAlgorithm(): String = if (suite == 0x1302) "SHA-384" else "SHA-256"

    private fun macAlgorithm(): String = if (suite == 0x1302) "HmacSHA384" else "HmacSHA256"

    private fun hashLength(): Int = if (suite == 0x1302) 48 else 32

    private fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance(hashAlgorithm()).digest(data)

    private fun emptyHash(): ByteArray = digest(ByteArray(0))

    private fun transcriptHash(): ByteArray = digest(transcript.toByteArray())

    private fun extract(salt: ByteArray, ikm: ByteArray): ByteArray = hmac(salt, ikm, macAlgorithm())

    private fun deriveSecret(secret: ByteArray, label: String, hash: ByteArray): ByteArray = expandLabel(secret, label, hash, hashLength())

    private fun expandLabel(secret: ByteArray, label: String, context: ByteArray, length: Int): ByteArray {
        val fullLabel = "tls13 $label".toByteArray(Charsets.US_ASCII)
        val info = byteArrayOf((length ushr 8).toByte(), length.toByte(), fullLabel.size.toByte()) + fullLabel + byteArrayOf(context.size.toByte()) + context
        val mac = Mac.getInstance(macAlgorithm()).apply { init(SecretKeySpec(secret, macAlgorithm())) }
        val output = ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        while (output.size() < length) {
            mac.update(block)
            mac.update(info)
            mac.update(counter.toByte())
            block = mac.doFinal()
            output.write(block)
            counter++
        }
        return output.toByteArray().copyOf(length)
    }

    // Certificates

    private fun trustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(trustAnchorsForTesting)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private fun verifySignature(scheme: Int, key: PublicKey, content: ByteArray, signature: ByteArray): Boolean {
        val verifier = when (scheme) {
            0x0403 -> Signature.getInstance("SHA256withECDSA")
            0x0503 -> Signature.getInstance("SHA384withECDSA")
            0x0603 -> Signature.getInstance("SHA512withECDSA")
            0x0807 -> Signature.getInstance("Ed25519")
            0x0804, 0x0809 -> pss("SHA-256", MGF1ParameterSpec.SHA256, 32)
            0x0805, 0x080a -> pss("SHA-384", MGF1ParameterSpec.SHA384, 48)
            0x0806, 0x080b -> pss("SHA-512", MGF1ParameterSpec.SHA512, 64)
            else -> return false
        }
        verifier.initVerify(key)
        verifier.update(content)
        return verifier.verify(signature)
    }

    private fun pss(hash: String, mgf: MGF1ParameterSpec, saltLength: Int): Signature =
        Signature.getInstance("RSASSA-PSS").apply { setParameter(PSSParameterSpec(hash, "MGF1", mgf, saltLength, 1)) }

    // Helpers

    private fun greaseValue(): Int {
        val nibble = random.nextInt(16)
        return (nibble shl 12) or 0x0a00 or (nibble shl 4) or 0x0a
    }

    private fun u16List(values: List<Int>): ByteArray {
        val output = ByteArray(values.size * 2)
        values.forEachIndexed { index, value ->
            output[index * 2] = (value ushr 8).toByte()
            output[index * 2 + 1] = value.toByte()
        }
        return output
    }

    private fun writeU16(output: ByteArrayOutputStream, value: Int) {
        output.write(value ushr 8)
        output.write(value and 0xff)
    }

    private fun writeVector16(output: ByteArrayOutputStream, data: ByteArray) {
        writeU16(output, data.size)
        output.write(data)
    }

    private fun encodeP256(key: java.security.interfaces.ECPublicKey): ByteArray {
        fun coordinate(value: BigInteger): ByteArray {
            val bytes = value.toByteArray()
            return if (bytes.size > 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else ByteArray(32 - bytes.size) + bytes
        }
        return byteArrayOf(4) + coordinate(key.w.affineX) + coordinate(key.w.affineY)
    }

    private fun decodeP256(share: ByteArray, own: java.security.interfaces.ECPublicKey): PublicKey {
        if (share.size != 65 || share[0].toInt() != 4) throw IllegalStateException("TLS: bad P-256 key share")
        val point = ECPoint(BigInteger(1, share.copyOfRange(1, 33)), BigInteger(1, share.copyOfRange(33, 65)))
        val parameters: ECParameterSpec = own.params
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, parameters))
    }

    private fun describeAlert(data: ByteArray): String =
        if (data.size >= 2) "level ${data[0].toInt() and 0xff}, description ${data[1].toInt() and 0xff}" else "malformed"

    companion object {
        private const val CONTENT_CHANGE_CIPHER_SPEC = 20
        private const val CONTENT_ALERT = 21
        private const val CONTENT_HANDSHAKE = 22
        private const val CONTENT_APPLICATION_DATA = 23
        private const val MAXIMUM_PLAINTEXT = 16384
        private const val MAXIMUM_CIPHERTEXT = 16384 + 256
        private const val X25519 = 0x001d
        private const val SECP256R1 = 0x0017
        private const val GREASE_EXTENSION_FIRST = -1
        private const val GREASE_EXTENSION_LAST = -2

        private val PROFILES = setOf("chrome", "firefox", "safari", "ios")
        private val SUPPORTED_SUITES = setOf(0x1301, 0x1302, 0x1303)
        private val SIGNATURE_SCHEMES = listOf(0x0403, 0x0804, 0x0401, 0x0503, 0x0805, 0x0501, 0x0806, 0x0601, 0x0807)
        private val HELLO_RETRY_RANDOM: ByteArray = MessageDigest.getInstance("SHA-256").digest("HelloRetryRequest".toByteArray(Charsets.US_ASCII))

        fun uint16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

        private fun uint24(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xff) shl 16) or uint16(bytes, offset + 1)

        private fun certificates(chainDER: List<ByteArray>): List<X509Certificate> {
            val factory = CertificateFactory.getInstance("X.509")
            return chainDER.map { factory.generateCertificate(it.inputStream()) as X509Certificate }
        }

        private fun isIPAddress(host: String): Boolean =
            host.contains(':') || host.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))

        /**
         * Whether the certificate names host: an IP address against the IP entries of the subject
         * alternative names, a DNS name against the DNS entries (a leading `*.` covers one label),
         * and the common name only when there are no DNS entries.
         */
        fun certificateCoversHost(certificate: X509Certificate, host: String): Boolean {
            val name = host.trim().trimEnd('.').lowercase(Locale.ROOT).removePrefix("[").removeSuffix("]")
            val alternatives = certificate.subjectAlternativeNames ?: emptyList()
            if (isIPAddress(name)) {
                val address = runCatching { java.net.InetAddress.getByName(name) }.getOrNull() ?: return false
                return alternatives.any { it[0] == 7 && runCatching { java.net.InetAddress.getByName(it[1] as String) == address }.getOrDefault(false) }
            }
            val dnsNames = alternatives.filter { it[0] == 2 }.map { (it[1] as String).lowercase(Locale.ROOT).trimEnd('.') }
            val candidates = dnsNames.ifEmpty {
                Regex("CN=([^,]+)").find(certificate.subjectX500Principal.name)?.groupValues?.get(1)?.let { listOf(it.lowercase(Locale.ROOT)) } ?: emptyList()
            }
            return candidates.any { pattern ->
                if (pattern.startsWith("*.")) {
                    val suffix = pattern.substring(1)
                    name.endsWith(suffix) && name.length > suffix.length && !name.substring(0, name.length - suffix.length).contains('.')
                } else {
                    pattern == name
                }
            }
        }
    }
}
