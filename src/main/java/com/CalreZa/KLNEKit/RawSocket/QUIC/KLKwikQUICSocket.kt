/*
 * Implements KLQUICSocket over the Kwik QUIC client: connect resolves the host, orders the
 * addresses and tries each in turn with the chosen trust policy, optional Salamander packet
 * wrapping and an optional underlying proxy socket. All connection work, datagram sends and stream
 * write pieces run in order on one control thread, while each readable stream gets its own reader
 * thread that pushes data to the delegate. Outgoing stream data passes two limits: a socket-wide
 * queue checked on enqueue, and a write budget reserved for each piece of at most 256 KiB before
 * it is submitted. Every asynchronous task carries the callback generation it started under and
 * drops its work once close or disconnect has advanced it.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLSalamanderObfuscation
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPLocalPort
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor

import tech.kwik.agent15.TlsConstants
import tech.kwik.core.QuicClientConnection
import tech.kwik.core.QuicStream
import tech.kwik.core.StreamClosedException
import tech.kwik.core.common.EncryptionLevel
import tech.kwik.core.frame.QuicFrame
import tech.kwik.core.frame.ResetStreamFrame
import tech.kwik.core.impl.QuicConnectionImpl
import tech.kwik.core.log.Logger
import tech.kwik.core.log.NullLogger
import tech.kwik.core.log.SysOutLogger
import tech.kwik.core.packet.QuicPacket

import java.io.InputStream
import java.lang.reflect.Field
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer
import java.util.regex.Pattern

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class KLKwikQUICSocket : KLQUICSocket {
    companion object {
        /**
         * Each runtime-dependent limit here takes its first, smaller value when isAndroidRuntime
         * reports Android. The reader limit caps concurrent stream readers and also bounds what
         * availableBidirectionalStreams offers.
         */
        private val MAX_READER_THREADS = if (isAndroidRuntime()) 68 else 132
        private val MAX_READ_CALLBACK_BYTES = if (isAndroidRuntime()) 1 shl 20 else 16 shl 20
        /**
         * The per-stream and per-connection caps are handed to KLQUICWriteBudget; they bound bytes
         * reserved for pieces and datagrams already submitted to the control thread, not bytes
         * waiting in queuedStreamWrites.
         */
        private val MAX_QUEUED_BYTES_PER_STREAM = if (isAndroidRuntime()) {
            4L shl 20
        } else {
            8L shl 20
        }
        private val MAX_QUEUED_BYTES_PER_CONNECTION = if (isAndroidRuntime()) {
            8L shl 20
        } else {
            32L shl 20
        }
        /**
         * Dialed in place of resolved host addresses whenever an underlying proxy factory is set,
         * because that factory's socket is given the real host and port.
         */
        const val CHAINED_PLACEHOLDER_ADDRESS = "192.0.2.1"
        /**
         * Ceiling on bytes waiting in queuedStreamWrites across all streams; enqueueStreamWrite
         * checks it for every write except one arriving at a stream whose queue is empty.
         */
        private val MAX_PENDING_STREAM_WRITE_BYTES = if (isAndroidRuntime()) {
            32L shl 20
        } else {
            128L shl 20
        }
        /**
         * Local cap on registered streams, counting both caller-opened and peer-opened ones.
         */
        private const val MAX_OPEN_STREAMS = 128
        /**
         * Key under which datagram bytes are reserved in the write budget; QUIC stream ids are
         * never negative, so it cannot collide with a real stream.
         */
        private const val DATAGRAM_BUDGET_STREAM_ID = Long.MIN_VALUE
        /**
         * Capacity of the control executor's queue; once it is full, submitControl fails and the
         * caller closes the socket.
         */
        private const val MAX_CONTROL_TASKS = 4096
        private const val MAX_QUEUED_WRITE_COUNT = 4096
        /**
         * Largest piece pumpStreamWrites reserves and submits at once, so one large write cannot
         * hold the whole budget; a 600 KiB write goes out as 256, 256 and 88 KiB pieces.
         */
        private const val WRITE_PIECE_BYTES = 256 * 1024
        /**
         * Applied to each candidate address separately, so four candidates that all time out can
         * take about 10 s before the failure is reported.
         */
        private val CANDIDATE_CONNECT_TIMEOUT = Duration.ofMillis(2500)
        private val readerThreadId = AtomicInteger()
        private const val QUIC_INTERNAL_ERROR_CODE = 1L

        /**
         * Matches by a runtime name containing android or a VM name containing dalvik or art; a
         * missing property counts as an empty string.
         */
        private fun isAndroidRuntime(): Boolean {
            val vm = System.getProperty("java.vm.name")?.lowercase().orEmpty()
            val runtime = System.getProperty("java.runtime.name")?.lowercase().orEmpty()
            return "android" in runtime || "dalvik" in vm || "art" in vm
        }

        /**
         * Advances a callback generation while never yielding 0: -1 steps to 1. Long.MAX_VALUE
         * wraps to Long.MIN_VALUE, which is allowed.
         */
        internal fun nextGeneration(current: Long): Long {
            val next = current + 1
            return if (next == 0L) 1L else next
        }

        /**
         * With the flag set the stream window is 1 MiB and the connection window 10 MiB; otherwise
         * 4 MiB and 40 MiB.
         */
        internal fun receiveWindows(insecure: Boolean): ReceiveWindows {
            val streamBytes = if (insecure) {
                1024L * 1024L
            } else {
                4L * 1024L * 1024L
            }
            return ReceiveWindows(
                streamBytes = streamBytes,
                connectionBytes = streamBytes * 10L
            )
        }

        /** Apply the stream receive window chosen by [receiveWindows]; the connection window is ten times it. */
        internal fun applyReceiveWindows(
            builder: QuicClientConnection.Builder,
            insecure: Boolean = isAndroidRuntime()
        ): QuicClientConnection.Builder {
            // Only the stream size reaches the builder; connectionBytes is not passed. connect
            // uses the default flag, so an Android runtime gets 1 MiB per stream and a desktop JVM
            // 4 MiB.
            val streamBytes = receiveWindows(insecure).streamBytes
            // Kwik sets the connection window to ten times the stream window.
            return builder.defaultStreamReceiveBufferSize(streamBytes)
        }

        /**
         * Drops colons, spaces, tabs and line breaks, lowercases, and accepts only exactly 64 hex
         * digits, the length of a SHA-256 hex digest. Thirty-two colon-separated uppercase pairs
         * become one 64-character lowercase string; 63 digits or a dash separator gives null.
         */
        fun normalizeCertificateFingerprint(raw: String?): String? {
            if (raw == null) return null
            val normalized = buildString {
                for (character in raw) {
                    if (character != ':' &&
                        character != ' ' &&
                        character != '\t' &&
                        character != '\r' &&
                        character != '\n'
                    ) {
                        append(character)
                    }
                }
            }.lowercase(Locale.ROOT)
            return normalized.takeIf {
                Pattern.compile("[0-9a-f]{64}").matcher(it).matches()
            }
        }

        /**
         * Decodes the normalized pin two hex digits per byte into 32 bytes and compares them
         * through MessageDigest.isEqual with the SHA-256 digest of the DER certificate. A pin that
         * does not normalize never matches.
         */
        fun certificateMatchesPin(certificateDer: ByteArray, fingerprint: String?): Boolean {
            val normalized = normalizeCertificateFingerprint(fingerprint) ?: return false
            val expected = ByteArray(32) { index ->
                normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
            return MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(certificateDer))
        }

        /** Trust either the exact leaf pinned in storage or the platform's normal certificate chain. */
        private fun pinningTrustManager(insecure: Boolean, fingerprint: String): X509TrustManager {
            // With the insecure flag there is no platform fallback: only a leaf equal to the pin
            // passes and client chains are always refused. Without it, a matching leaf is accepted
            // at once and any other chain must pass the platform's normal validation.
            val platform = if (insecure) null else defaultTrustManager()
            return object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    if (platform == null) throw CertificateException("QUIC client certificates are not accepted")
                    platform.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    // Only the first certificate of the chain is compared with the pin;
                    // intermediates play no part in the pin check.
                    val leaf = chain.firstOrNull() ?: throw CertificateException("Empty QUIC server certificate chain")
                    if (certificateMatchesPin(leaf.encoded, fingerprint)) return
                    if (platform == null) {
                        throw CertificateException("QUIC server certificate does not match the pinned fingerprint")
                    }
                    platform.checkServerTrusted(chain, authType)
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    platform?.acceptedIssuers ?: emptyArray()
            }
        }

        /**
         * A null KeyStore makes the factory load the platform's default trust anchors. When
         * several X509 trust managers are returned the last one is used; none at all throws, which
         * fails the connect attempt.
         */
        private fun defaultTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            return factory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .lastOrNull()
                ?: throw IllegalStateException("Platform X509 trust manager is unavailable")
        }

        /**
         * Removes duplicates by textual address, keeping the first occurrence, and reorders only
         * when both families are present. With both or neither family flagged usable, [v6a, v6b,
         * v4a, v4b] becomes [v6a, v4a, v6b, v4b] because the first address is IPv6; with only IPv4
         * usable it becomes [v4a, v4b, v6a, v6b].
         */
        fun interleaveDialCandidates(
            candidates: List<InetAddress>,
            ipv4: Boolean,
            ipv6: Boolean
        ): List<InetAddress> {
            val unique = ArrayList<InetAddress>()
            val seen = HashSet<String>()
            for (candidate in candidates) {
                if (seen.add(candidate.hostAddress)) unique.add(candidate)
            }
            // Zero or one address needs no ordering.
            if (unique.size < 2) return unique
            val v6 = unique.filterIsInstance<Inet6Address>()
            val v4 = unique.filter { it !is Inet6Address }
            // A single family keeps the resolver's order.
            if (v4.isEmpty() || v6.isEmpty()) return unique

            /* With one usable family, that family goes first. With both, the
               family of the first resolved address leads and the two are
               interleaved. */
            val primary: List<InetAddress>
            val fallback: List<InetAddress>
            if (ipv4 != ipv6) {
                primary = if (ipv4) v4 else v6
                fallback = if (ipv4) v6 else v4
            } else {
                primary = if (unique.first() is Inet6Address) v6 else v4
                fallback = if (primary === v6) v4 else v6
            }
            // When exactly one family is usable, the other is tried only after every address of
            // the usable one.
            if (ipv4 != ipv6) return primary + fallback
            return buildList(unique.size) {
                repeat(maxOf(primary.size, fallback.size)) { index ->
                    primary.getOrNull(index)?.let(::add)
                    fallback.getOrNull(index)?.let(::add)
                }
            }
        }

        /**
         * An empty key counts as no key and gives a plain DatagramSocket; any other key gives a
         * SalamanderDatagramSocket holding its own copy. The bind lambda receives the port to
         * bind, so KLUDPLocalPort chooses the port and this method chooses only the socket type.
         */
        fun createDatagramSocketForKwik(address: InetAddress?, key: ByteArray?): DatagramSocket {
            val effectiveKey = key?.takeIf { it.isNotEmpty() }
            val bind: (Int) -> DatagramSocket = { port ->
                if (effectiveKey != null) {
                    SalamanderDatagramSocket(port, null, effectiveKey)
                } else {
                    DatagramSocket(port)
                }
            }
            // Without a destination address there is no family to draw a port for.
            return if (address == null) bind(0) else KLUDPLocalPort.bindFor(address, bind)
        }

        /**
         * Kwik's socket factory calls this for each candidate connection. With an underlying proxy
         * factory, datagrams go through KLPolicyDatagramSocket toward host and port and no
         * protection is applied here; otherwise the direct socket must be protected, tied to the
         * bind address when one is given.
         */
        fun createProxiedDatagramSocket(
            underlyingProxy: KLAdapterFactory?,
            host: String,
            port: Int,
            socket: KLKwikQUICSocket,
            bindAddress: InetAddress?
        ): DatagramSocket {
            if (underlyingProxy != null) return KLPolicyDatagramSocket(underlyingProxy, host, port, socket.packetObfuscationKey)
            val datagramSocket = createDatagramSocketForKwik(bindAddress, socket.packetObfuscationKey)
            val protected = if (bindAddress != null) {
                KLNetworkProtectManager.protect(datagramSocket, bindAddress)
            } else {
                KLNetworkProtectManager.protect(datagramSocket)
            }
            if (protected) return datagramSocket
            // A socket that could not be protected is closed before the refusal is thrown, so it
            // does not stay open.
            runCatching { datagramSocket.close() }
            throw KLProtectRefusedException("QUIC")
        }

        /**
         * Receive-window sizes in bytes; connectionBytes is always ten times streamBytes.
         */
        internal data class ReceiveWindows(
            val streamBytes: Long,
            val connectionBytes: Long
        )
    }

    /* Sends through Salamander obfuscation and reads back through its inverse. */
    internal class SalamanderDatagramSocket(
        port: Int,
        bindAddress: InetAddress?,
        key: ByteArray
    ) : DatagramSocket(port, bindAddress) {
        private companion object {
            /**
             * The receive buffer fits the largest UDP payload, so a wrapped datagram is never cut
             * before it is unwrapped.
             */
            private const val MAX_UDP_PACKET_SIZE = 65_535
        }

        /**
         * Copied so a later change to the caller's array does not alter the key in use.
         */
        private val obfsKey = key.copyOf()

        /**
         * Receives into a private buffer, unwraps, then copies at most packet.length bytes into
         * the caller's packet, dropping any excess. The caller's packet.length must hold its
         * buffer capacity on entry, and the sender address is taken from the wrapped datagram.
         */
        override fun receive(packet: DatagramPacket) {
            val encrypted = DatagramPacket(ByteArray(MAX_UDP_PACKET_SIZE), MAX_UDP_PACKET_SIZE)
            super.receive(encrypted)
            val plain = KLSalamanderObfuscation.deobfuscatePayload(encrypted.data.copyOfRange(encrypted.offset, encrypted.offset + encrypted.length), obfsKey)
            val count = minOf(packet.length, plain.size)
            plain.copyInto(packet.data, packet.offset, 0, count)
            packet.length = count
            packet.socketAddress = encrypted.socketAddress
        }

        /**
         * Wraps only the live range from offset to offset plus length and sends it to the packet's
         * socket address; the caller's packet is not changed.
         */
        override fun send(packet: DatagramPacket) {
            val payload = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
            val wrapped = KLSalamanderObfuscation.obfuscatePayload(payload, obfsKey)
            super.send(DatagramPacket(wrapped, wrapped.size, packet.socketAddress))
        }
    }

    /* Quiet Kwik logger that records the error code of every RESET_STREAM
       frame received for a registered stream. */
    inner class ResetRecorder : NullLogger() {
        /**
         * Kwik calls this for each received packet; only RESET_STREAM frames for ids present in
         * streams are kept, so readLoop can turn the StreamClosedException that follows into
         * KLQUICStreamResetException with the peer's code. When the debug logger is installed
         * instead, no codes are recorded.
         */
        override fun received(timestamp: Instant, level: Int, packet: QuicPacket?) {
            packet?.frames?.forEach { frame ->
                val reset = frame as? ResetStreamFrame ?: return@forEach
                val streamId = reset.streamId.toLong()
                if (streams.containsKey(streamId)) streamResetCodes[streamId] = reset.errorCode
            }
        }
    }

    /**
     * Single control thread: connect, datagram sends, every stream write piece and incoming
     * datagram callbacks run here in submission order, which keeps the pieces of one stream in
     * sequence. The bounded queue with AbortPolicy throws RejectedExecutionException when full
     * instead of blocking.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(MAX_CONTROL_TASKS),
        { runnable -> Thread(runnable, "KLKwikQUICSocket.Control").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * Each reader holds its own thread: there are no core threads, the SynchronousQueue holds no
     * tasks, and idle threads exit after 60 s. A reader beyond MAX_READER_THREADS busy threads is
     * rejected, which startStreamReader turns into closing the socket.
     */
    private val readerExecutor = ThreadPoolExecutor(
        0,
        MAX_READER_THREADS,
        60L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        { runnable ->
            Thread(runnable, "KLKwikQUICSocket.Reader-${readerThreadId.incrementAndGet()}").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * Registered streams by id. Single lookups rely on the concurrent map, but compound checks and
     * the three HashSets below are updated only while holding this map's monitor.
     */
    private val streams: MutableMap<Long, QuicStream> = ConcurrentHashMap()
    private val connected = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    /**
     * Makes connect run at most once per socket, even after a failed attempt.
     */
    private val connectStarted = AtomicBoolean(false)

    /**
     * Advanced by disconnect and closeWithNotification through nextGeneration; work started under
     * an older value fails isGenerationCurrent and stops without calling the delegate.
     */
    private val callbackGeneration = AtomicLong(1L)
    @Volatile
    private var connection: QuicClientConnection? = null
    @Volatile
    override var delegate: KLQUICSocketDelegate? = null
    @Volatile
    private var certificateFingerprint: String? = null
    @Volatile
    private var invalidCertificateFingerprint = false
    @Volatile
    private var serverTrustManager: X509TrustManager? = null
    @Volatile
    private var checksServerName = true
    @Volatile
    private var underlyingProxyFactory: KLAdapterFactory? = null
    private var packetObfuscationKey: ByteArray? = null
    @Volatile
    private var keepAliveIntervalSeconds = 0

    /**
     * One gate per stream that has a reader; readLoop waits on it before every read and removes it
     * when the loop ends.
     */
    private val readGates: MutableMap<Long, KLQUICStreamReadGate> = ConcurrentHashMap()
    /**
     * Streams whose output close is already queued; enqueueStreamWrite ignores any further write
     * to them.
     */
    private val outputCloseQueued = HashSet<Long>()
    /**
     * Streams whose output has actually been closed.
     */
    private val outputClosedStreams = HashSet<Long>()
    /**
     * Bidirectional streams whose peer sent FIN while the local write half was still open.
     */
    private val peerFinishedStreams = HashSet<Long>()
    /* Asks Kwik to send and flush whatever application-level frames it holds. */
    private val outputGuard = KLKwikStreamOutputGuard {
        (connection as? QuicConnectionImpl)?.send(java.util.function.Function<Int, QuicFrame?> { null }, 1, EncryptionLevel.App, { }, true)
    }
    /**
     * Peer reset codes recorded by ResetRecorder, removed when that stream's reader ends.
     */
    private val streamResetCodes = ConcurrentHashMap<Long, Long>()
    /**
     * When set, a failed read or write ends only that stream instead of the whole socket, and peer
     * streams are accepted before the handshake rather than after it.
     */
    @Volatile
    private var streamFailuresIsolated = false
    /**
     * Bytes reserved here belong to pieces and datagrams already submitted to the control thread;
     * each reservation is released when its task finishes, or at once when submission fails.
     */
    private val writeBudget = KLQUICWriteBudget(
        MAX_QUEUED_BYTES_PER_STREAM,
        MAX_QUEUED_BYTES_PER_CONNECTION,
        MAX_QUEUED_WRITE_COUNT
    )
    /**
     * Guards the three fields below and is held while pumping, so pieces are admitted in queue
     * order.
     */
    private val writeQueueLock = Any()
    private var queuedStreamWriteBytes = 0L
    private var queuedStreamWriteCount = 0
    private val queuedStreamWrites = HashMap<Long, ArrayDeque<KLQUICQueuedStreamWrite>>()

    internal val certificateFingerprintForTesting: String?
        get() = certificateFingerprint

    internal val underlyingProxyForTesting: KLAdapterFactory?
        get() = underlyingProxyFactory

    internal val outputGuardForTesting: KLKwikStreamOutputGuard
        get() = outputGuard

    internal val keepAliveIntervalForTesting: Int
        get() = keepAliveIntervalSeconds

    /**
     * A null or blank value clears pinning. A non-blank value that does not normalize, such as
     * "xyz", clears the pin but sets invalidCertificateFingerprint, so connect fails with
     * CertificateException instead of falling back to another trust policy.
     */
    override fun setCertificateFingerprint(value: String?) {
        val rawFingerprint = value?.takeIf { it.isNotBlank() }
        val normalized = normalizeCertificateFingerprint(rawFingerprint)
        certificateFingerprint = normalized
        invalidCertificateFingerprint = rawFingerprint != null && normalized == null
    }

    /**
     * A trust manager set here takes precedence over the pin and the insecure flag in connect;
     * with checksServerName false, connect also calls noServerCertificateCheck before installing
     * it.
     */
    override fun setServerTrustManager(value: X509TrustManager?, checksServerName: Boolean) {
        serverTrustManager = value
        this.checksServerName = checksServerName
    }

    override fun setUnderlyingProxy(factory: KLAdapterFactory?) {
        underlyingProxyFactory = factory
    }

    override fun setPacketObfuscationKey(value: ByteArray?) {
        packetObfuscationKey = value?.takeIf(ByteArray::isNotEmpty)?.copyOf()
    }

    /**
     * Negative values become 0, which leaves keep-alive off.
     */
    override fun setKeepAliveInterval(seconds: Int) {
        keepAliveIntervalSeconds = seconds.coerceAtLeast(0)
    }

    /**
     * Returns at once when closed or when connect already started; otherwise the whole dial runs
     * as one task on the control thread and ends in quicSocketDidConnect or, through
     * closeWithNotification, quicSocketDidClose. Errors such as a bad port are thrown inside the
     * task, so the caller sees a close notification rather than an exception.
     */
    override fun connect(
        host: String,
        port: Int,
        serverName: String?,
        insecure: Boolean,
        alpnProtocols: List<String>
    ) {
        if (closed.get()) return
        if (!connectStarted.compareAndSet(false, true)) return
        // Captured once; every check in the task and in the callbacks installed on the connection
        // compares against this value.
        val generation = callbackGeneration.get()
        val task: () -> Unit = task@{
            try {
                require(port in 1..65_535) { "QUIC port $port is outside 1-65535" }
                KLOfflineGuard.refuseDialIfOffline(host, port, "QUIC")
                val tlsServerName = serverName?.takeIf(String::isNotBlank) ?: host
                /* Behind an underlying proxy the factory carries the real
                   destination, so a placeholder address is dialed. */
                val underlyingProxy = underlyingProxyFactory
                val addresses = underlyingProxy
                    ?.let { listOf(InetAddress.getByName(CHAINED_PLACEHOLDER_ADDRESS)) }
                    ?: run {
                        // Resolved addresses are registered with the redactor before they are
                        // reordered by the system's usable address families.
                        val families = KLSystemNetwork.addressFamilies()
                        InetAddress.getAllByName(host).toList()
                            .also { KLServerInfoRedactor.registerResolution(host, it) }
                            .let { interleaveDialCandidates(it, families.ipv4, families.ipv6) }
                    }
                check(addresses.isNotEmpty()) { "QUIC resolution returned no addresses for $host" }
                // Checked after resolution but before any candidate is dialed.
                if (invalidCertificateFingerprint) throw CertificateException("Invalid QUIC server certificate fingerprint")
                var lastFailure: Exception? = null
                // Candidates are tried strictly one at a time; a build or handshake failure is
                // remembered and the next address is tried, and the last such exception is what
                // the delegate sees if all fail.
                for (address in addresses) {
                    if (!isGenerationCurrent(generation, null)) return@task
                    val builder = applyReceiveWindows(QuicClientConnection.newBuilder())
                    builder.host(tlsServerName)
                    // The candidate address is dialed while the TLS server name stays the host's.
                    builder.proxy(address.hostAddress)
                    builder.port(port)
                    // Only the first non-blank ALPN value is offered; an empty or all-blank list
                    // falls back to h3.
                    builder.applicationProtocol(alpnProtocols.firstOrNull { it.isNotBlank() } ?: "h3")
                    builder.connectTimeout(CANDIDATE_CONNECT_TIMEOUT)
                    builder.maxIdleTimeout(Duration.ofSeconds(30L))
                    builder.maxOpenPeerInitiatedUnidirectionalStreams(64)
                    builder.maxOpenPeerInitiatedBidirectionalStreams(64)
                    builder.enableDatagramExtension()
                    builder.logger(logger())
                    builder.socketFactory { bindAddress: InetAddress? ->
                        createProxiedDatagramSocket(underlyingProxy, host, port, this, bindAddress)
                    }
                    val currentCertificateFingerprint = certificateFingerprint
                    val currentServerTrustManager = serverTrustManager
                    // Trust precedence is an explicit trust manager, then the pinned fingerprint,
                    // then the insecure flag; with none of these the builder keeps its defaults.
                    when {
                        currentServerTrustManager != null -> {
                            if (!checksServerName) builder.noServerCertificateCheck()
                            builder.customTrustManager(currentServerTrustManager)
                        }
                        currentCertificateFingerprint != null -> builder.customTrustManager(
                            pinningTrustManager(insecure, currentCertificateFingerprint))
                        insecure -> builder.noServerCertificateCheck()
                    }
                    val candidate: QuicClientConnection = try {
                        builder.build()
                    } catch (exception: Exception) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "QUIC connect via ${address.hostAddress}:$port failed: $exception"
                            }, level)
                        }
                        lastFailure = exception
                        continue
                    }
                    if (!isGenerationCurrent(generation, null)) {
                        runCatching { candidate.close() }
                        return@task
                    }
                    // Published before connect() so that isGenerationCurrent(generation,
                    // candidate) already holds for peer streams arriving during the handshake.
                    connection = candidate
                    // A peer stream belonging to a stale connection, or one that cannot be
                    // registered, is reset with the internal error code instead of being left
                    // unread.
                    val onPeerStream: (QuicStream) -> Unit = { stream ->
                        if (!isGenerationCurrent(generation, candidate) || registerStream(stream, generation) < 0L) {
                            runCatching { stream.resetStream(QUIC_INTERNAL_ERROR_CODE) }
                        }
                    }
                    if (streamFailuresIsolated) {
                        /* Peer streams must be accepted before the handshake completes. */
                        candidate.setPeerInitiatedStreamCallback(Consumer<QuicStream> { onPeerStream(it) })
                    }
                    try {
                        candidate.connect()
                    } catch (exception: Exception) {
                        // Cleared only if no later assignment replaced it. With isolated failures,
                        // streams and gates registered during the failed handshake are dropped
                        // before the next candidate is tried.
                        if (connection === candidate) connection = null
                        if (streamFailuresIsolated) {
                            synchronized(streams) { streams.clear() }
                            readGates.values.forEach(KLQUICStreamReadGate::close)
                            readGates.clear()
                        }
                        runCatching { candidate.close() }
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "QUIC connect via ${address.hostAddress}:$port failed: $exception"
                            }, level)
                        }
                        lastFailure = exception
                        continue
                    }
                    // The socket may have closed while the handshake blocked; the new connection
                    // is then closed instead of kept.
                    if (!isGenerationCurrent(generation, candidate)) {
                        runCatching { candidate.close() }
                        return@task
                    }
                    candidate.setConnectionListener(QuicConnectionListener(this, generation, candidate))
                    // Without isolation, peer streams are accepted only after the handshake
                    // succeeds and the listener is set.
                    if (!streamFailuresIsolated) {
                        candidate.setPeerInitiatedStreamCallback(Consumer<QuicStream> { onPeerStream(it) })
                    }
                    if (keepAliveIntervalSeconds > 0) {
                        val interval = keepAliveIntervalSeconds
                        // Kwik refuses keep-alive unless the connection is connected.
                        candidate.keepAlive(interval)
                    }
                    // Each datagram is copied and handed to the delegate on the control thread,
                    // behind any control work already queued.
                    candidate.setDatagramHandler(Consumer<ByteArray> { datagram ->
                        if (isGenerationCurrent(generation, candidate)) {
                            val received = datagram.copyOf()
                            delegate?.quicSocketDidReceiveDatagram(this, received)
                        }
                    }, executor)
                    // connected is set only after every handler is installed, so
                    // isHandshakeCompleted stays false and availableBidirectionalStreams returns 0
                    // until then.
                    if (!isGenerationCurrent(generation, candidate)) return@task
                    connected.set(true)
                    val current = delegate
                    // The delegate is read once and called only if the field still holds that same
                    // object, so a delegate swapped in meanwhile is not handed this event; the
                    // same pattern recurs for every delegate call below.
                    if (isGenerationCurrent(generation, candidate) && delegate === current) {
                        current?.quicSocketDidConnect(this)
                    }
                    return@task
                }
                // Reached only when every candidate failed to build or to complete its handshake.
                throw lastFailure ?: IllegalStateException("All QUIC address candidates failed for $host:$port")
            } catch (exception: Exception) {
                // Offline refusals from KLOfflineGuard are logged only at developer level; either
                // kind of failure still closes the socket if this attempt is current.
                if (KLOfflineRefusedException.isOfflineRefusal(exception)) {
                    val level = KLLogLevel.Developer
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "QUIC dial to $host:$port skipped: offline mode" }, level)
                    }
                } else {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "QUIC connect to $host:$port failed: $exception" }, level)
                    }
                }
                if (isGenerationCurrent(generation, null)) closeWithNotification(exception)
            }
        }
        // If the control queue is full or the executor is shut down, the socket is closed at once
        // with an admission error.
        if (!submitControl(task)) {
            closeWithNotification(KLQUICAdmissionException("QUIC control executor rejected connect"))
        }
    }

    /**
     * Unlike closeWithNotification, this closes without calling quicSocketDidClose; repeated or
     * late calls do nothing.
     */
    override fun disconnect() {
        if (!closed.compareAndSet(false, true)) return
        callbackGeneration.updateAndGet(::nextGeneration)
        cleanup()
    }

    override fun openBidirectionalStream(): Long = openStream(bidirectional = true)

    /**
     * The flag reaches KLQUICStreamReadGate through registerStream's openedByPeer parameter.
     */
    override fun openBidirectionalStream(peerInitiatedRecovery: Boolean): Long = openStream(
        bidirectional = true,
        allowPeerStreams = peerInitiatedRecovery
    )
    override fun openUnidirectionalStream(): Long = openStream(
        bidirectional = false,
        allowPeerStreams = false
    )

    /**
     * Both do nothing for an unknown stream or one whose reader has ended; readLoop waits on this
     * gate before each read.
     */
    override fun setStreamReadOnDemand(streamId: Long, enabled: Boolean) {
        readGates[streamId]?.setOnDemand(enabled)
    }

    override fun requestStreamRead(streamId: Long) {
        readGates[streamId]?.grant()
    }

    override fun writeData(data: ByteArray, streamId: Long, tag: Int?) {
        writeDataInternal(data, streamId, tag, closeData = false)
    }

    override fun writeDataAndClose(data: ByteArray, streamId: Long, tag: Int?) {
        writeDataInternal(data, streamId, tag, closeData = true)
    }

    /**
     * The data is copied before queuing, so the caller may reuse its array immediately.
     */
    private fun writeDataInternal(data: ByteArray, streamId: Long, tag: Int?, closeData: Boolean) {
        enqueueStreamWrite(
            streamId = streamId,
            data = data.copyOf(),
            tag = tag,
            closeOutput = closeData,
            notify = true
        )
    }

    /**
     * Queues an empty closing write with notify off, so no quicSocketDidWrite follows and an error
     * while closing the output is ignored.
     */
    override fun closeStream(streamId: Long) {
        readGates[streamId]?.setOnDemand(false)
        enqueueStreamWrite(streamId, ByteArray(0), null, closeOutput = true, notify = false)
    }

    /**
     * Unregisters the stream first, so readLoop's cleanup finds it gone and skips
     * quicSocketDidCloseStream, and pending writePiece tasks see no matching stream and return.
     * Queued writes are discarded without write callbacks.
     */
    override fun resetStream(streamId: Long, errorCode: Long) {
        val stream = synchronized(streams) {
            val current = streams[streamId] ?: return
            unregisterStreamLocked(streamId)
            current
        }
        synchronized(writeQueueLock) { dropQueuedStreamWritesLocked(streamId) }
        readGates.remove(streamId)?.close()
        streamResetCodes.remove(streamId)
        outputGuard.forget(streamId)
        /* Reset both directions. */
        runCatching { stream.resetStream(errorCode) }
        runCatching { stream.abortReading(errorCode) }
    }

    /**
     * Silently ignored before a connection exists. Bytes are reserved under
     * DATAGRAM_BUDGET_STREAM_ID; exceeding the budget closes the whole socket instead of dropping
     * only this datagram.
     */
    override fun sendDatagram(data: ByteArray, tag: Int?) {
        val connectionAtSubmit = connection ?: return
        val generation = callbackGeneration.get()
        if (!writeBudget.reserve(DATAGRAM_BUDGET_STREAM_ID, data.size)) {
            closeWithNotification(KLQUICAdmissionException("QUIC datagram writes exceeded pending-data limits"))
            return
        }
        val datagram = data.copyOf()
        // The datagram is dropped without a callback if the socket closed or the connection
        // changed before the task ran; the reservation is freed in finally either way.
        val accepted = submitControl {
            try {
                if (isGenerationCurrent(generation, connectionAtSubmit)) {
                    connectionAtSubmit.sendDatagram(datagram)
                    val current = delegate
                    if (isGenerationCurrent(generation, connectionAtSubmit) && delegate === current) {
                        current?.quicSocketDidSendDatagram(this, tag)
                    }
                }
            } catch (exception: Exception) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "QUIC datagram send failed: $exception" }, level)
                }
                closeWithNotification(exception)
            } finally {
                writeBudget.release(DATAGRAM_BUDGET_STREAM_ID, datagram.size)
            }
        }
        if (!accepted) {
            // The task never ran, so its reservation is released here.
            writeBudget.release(DATAGRAM_BUDGET_STREAM_ID, datagram.size)
            closeWithNotification(KLQUICAdmissionException("QUIC control executor rejected datagram write"))
        }
    }

    override val isAvailable: Boolean get() = !closed.get()

    override val isHandshakeCompleted: Boolean get() = connected.get()

    /**
     * 0 when there is no connection or Kwik throws; a negative size is clamped to 0.
     */
    override fun maxDatagramPayloadLength(): Int = connection
        ?.let { runCatching { it.maxDatagramDataSize() }.getOrDefault(0).coerceAtLeast(0) }
        ?: 0

    override fun canSendDatagram(): Boolean = connection?.canSendDatagram() == true

    /**
     * Smallest of three limits: free local stream slots, free reader threads, and Kwik's
     * bidirectional stream credit read by reflection. On Android with 100 open streams and 10
     * active readers the local value is min(28, 58) = 28, and 5 Kwik permits bring the result to
     * 5.
     */
    override fun availableBidirectionalStreams(): Long {
        val connection = connection ?: return 0
        if (!connected.get()) return 0
        val writer = synchronized(streams) {
            minOf(
                MAX_OPEN_STREAMS - streams.size,
                MAX_READER_THREADS - readerExecutor.activeCount
            ).toLong().coerceAtLeast(0L)
        }
        /* Kwik exposes its remaining stream credit only as private state. If
           it cannot be read, the local limit alone applies. */
        val permits = runCatching {
            val manager = readField(connection, "streamManager")
            if (manager != null) {
                (readField(manager, "openBidirectionalStreams") as? Semaphore)?.availablePermits()
            } else {
                null
            }
        }.getOrNull()
        return if (permits != null) minOf(writer, permits.coerceAtLeast(0).toLong()) else writer
    }

    /**
     * Derives TLS 1.3 exporter output from Kwik's private TLS state, read by reflection. Returns
     * null without a connected handshake, for a non-positive length, or when any needed value is
     * missing or an error occurs; each case is logged at warning level.
     */
    override fun exportKeyingMaterial(label: ByteArray, context: ByteArray, length: Int): ByteArray? {
        val connection = connection
        if (connection == null || !connected.get() || length <= 0) return null
        return runCatching {
            // runCatching is inline, so these return statements leave exportKeyingMaterial itself
            // with null.
            val tlsEngine = readField(connection, "tlsEngine") ?: return exportKeyingMaterialUnavailable("connection tlsEngine")
            val state = readField(tlsEngine, "state") ?: return exportKeyingMaterialUnavailable("TLS engine state")
            val master = readField(state, "masterSecret") as? ByteArray
                ?: return exportKeyingMaterialUnavailable("master secret")
            val transcript = readField(state, "transcriptHash")
                ?: return exportKeyingMaterialUnavailable("transcript hash")
            // The exporter master secret is keyed on the transcript hash through the server
            // Finished message, taken from Kwik's transcript object.
            val serverFinished = serverFinishedHash(transcript)
                ?: return exportKeyingMaterialUnavailable("server Finished hash")
            val cipher = runCatching {
                val getter = connection.javaClass.getDeclaredMethod("getTlsEngine").apply { isAccessible = true }
                getter.invoke(connection)
                    ?.let { it.javaClass.getMethod("getSelectedCipher").invoke(tlsEngine) }
            }.getOrNull()
            // If the cipher cannot be read, hashLength falls back to 32 bytes, meaning SHA-256 and
            // HmacSHA256.
            val digestLength = hashLength(cipher)
            /* TLS 1.3 exporter: exporter master secret, then the label's
               secret over the empty hash, then the output over the context hash. */
            val digest = MessageDigest.getInstance("SHA-${digestLength * 8}")
            val emptyHash = digest.digest(ByteArray(0))
            val contextHash = digest.digest(context)
            val exporterMaster = hkdfExpandLabel(
                master,
                "exp master",
                serverFinished,
                digestLength,
                digestLength
            )
            val exporter = hkdfExpandLabel(exporterMaster, label, emptyHash, digestLength, digestLength)
            hkdfExpandLabel(exporter, "exporter", contextHash, length, digestLength)
        }.getOrElse { exception ->
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "QUIC TLS exporter unavailable: $exception" }, level)
            }
            null
        }
    }

    private fun exportKeyingMaterialUnavailable(reason: String): ByteArray? {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "QUIC TLS exporter unavailable: Kwik's $reason is not where this build reads it"
            }, level)
        }
        return null
    }

    /* 48 bytes for SHA-384 cipher suites, otherwise 32. */
    private fun hashLength(cipher: Any?): Int {
        // Only an enum cipher value is recognized; a name ending in SHA384 selects 48.
        val name = (cipher as? Enum<*>)?.name
        if (name != null && name.endsWith("SHA384")) return 48
        return 32
    }

    private fun hkdfExpandLabel(
        secret: ByteArray,
        label: String,
        context: ByteArray,
        length: Int,
        hashLength: Int
    ): ByteArray = hkdfExpandLabel(secret, label.toByteArray(Charsets.UTF_8), context, length, hashLength)

    /* HKDF-Expand-Label with the "tls13 " label prefix. */
    private fun hkdfExpandLabel(
        secret: ByteArray,
        label: ByteArray,
        context: ByteArray,
        length: Int,
        hashLength: Int
    ): ByteArray {
        // Builds the TLS 1.3 HkdfLabel: 2-byte output length, 1-byte label length, "tls13 " plus
        // the label, 1-byte context length, then the context. For length 32, label "exporter" and
        // a 32-byte context the buffer is 2 + 1 + 14 + 1 + 32 = 50 bytes.
        val prefix = "tls13 ".toByteArray(Charsets.UTF_8)
        val buffer = ByteBuffer.allocate(prefix.size + 3 + label.size + 1 + context.size)
        buffer.putShort(length.toShort())
        buffer.put((prefix.size + label.size).toByte())
        buffer.put(prefix)
        buffer.put(label)
        buffer.put(context.size.toByte())
        buffer.put(context)
        return hkdfExpand(secret, buffer.array(), length, hashLength)
    }

    /**
     * Each block is the HMAC of the previous block, the info and a one-byte counter starting at 1;
     * blocks are appended until length bytes exist. With SHA-256 a 48-byte request takes two
     * blocks and keeps 32 + 16 bytes.
     */
    private fun hkdfExpand(key: ByteArray, info: ByteArray, length: Int, hashLength: Int): ByteArray {
        val algorithm = "HmacSHA${hashLength * 8}"
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key, algorithm))
        val output = ByteArray(length)
        var offset = 0
        var previous = ByteArray(0)
        var counter = 1
        while (offset < length) {
            mac.reset()
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val count = minOf(previous.size, length - offset)
            previous.copyInto(output, offset, 0, count)
            offset += count
            counter++
        }
        return output
    }

    /**
     * Read at connect time for the order of peer-stream setup and later by writePiece and
     * readLoop, so it takes full effect only when set before connect.
     */
    override fun setStreamFailuresIsolated(enabled: Boolean) {
        streamFailuresIsolated = enabled
    }

    /**
     * Asks Kwik's transcript for the server-side hash at the Finished message; any reflection
     * failure gives null.
     */
    private fun serverFinishedHash(transcript: Any): ByteArray? = runCatching {
        transcript.javaClass.getMethod(
            "getServerHash",
            TlsConstants.HandshakeType::class.java
        ).invoke(transcript, TlsConstants.HandshakeType.finished) as? ByteArray
    }.getOrNull()

    /**
     * Caller must hold the streams monitor. Removes the stream together with all of its close and
     * finish flags.
     */
    private fun unregisterStreamLocked(streamId: Long) {
        streams.remove(streamId)
        outputCloseQueued.remove(streamId)
        outputClosedStreams.remove(streamId)
        peerFinishedStreams.remove(streamId)
    }

    /**
     * Ignored if the id now maps to another stream object. A locally opened unidirectional stream
     * has no read side, so closing its output finishes it.
     */
    private fun outputDidClose(streamId: Long, stream: QuicStream) {
        synchronized(streams) {
            if (streams[streamId] !== stream) return
            outputClosedStreams.add(streamId)
            /* Both halves are finished once the peer has also ended its side. */
            if (peerFinishedStreams.contains(streamId) || stream.isUnidirectional) unregisterStreamLocked(streamId)
        }
    }

    /**
     * Silently ignores writes to unregistered streams and anything after a queued close; a
     * rejected admission closes the whole socket. On desktop with 125 MiB already queued, a 4 MiB
     * write to a stream that has queued writes fails because only 3 MiB of the 128 MiB remain,
     * while the same write to a stream with an empty queue is admitted.
     */
    private fun enqueueStreamWrite(
        streamId: Long,
        data: ByteArray,
        tag: Int?,
        closeOutput: Boolean,
        notify: Boolean
    ) {
        val stream = synchronized(streams) {
            val current = streams[streamId] ?: return
            if (streamId in outputCloseQueued) return
            /* Writes accepted after a queued close are ignored. */
            if (closeOutput) outputCloseQueued.add(streamId)
            current
        }
        val currentGeneration = callbackGeneration.get()
        var admitted = false
        synchronized(writeQueueLock) {
            val queue = queuedStreamWrites.getOrPut(streamId) { ArrayDeque() }
            /* The first queued write of a stream is always admitted; later ones
               only within the global byte and count limits. */
            val canQueue = queue.isEmpty() ||
                (data.size <= MAX_PENDING_STREAM_WRITE_BYTES - queuedStreamWriteBytes &&
                    queuedStreamWriteCount < MAX_QUEUED_WRITE_COUNT)
            if (canQueue) {
                queue.addLast(KLQUICQueuedStreamWrite(data, tag, closeOutput, notify))
                queuedStreamWriteBytes += data.size
                queuedStreamWriteCount += 1
                admitted = true
            }
        }
        if (!admitted) {
            closeWithNotification(KLQUICAdmissionException("QUIC stream writes exceeded pending-data limits"))
            return
        }
        pumpStreamWrites(streamId, stream, currentGeneration)
    }

    /**
     * Caller must hold writeQueueLock. Each entry's full size is subtracted even when some of its
     * pieces are already submitted; those pieces still release their own budget when they finish.
     */
    private fun dropQueuedStreamWritesLocked(streamId: Long) {
        val queue = queuedStreamWrites.remove(streamId) ?: return
        queue.forEach {
            queuedStreamWriteBytes = (queuedStreamWriteBytes - it.data.size).coerceAtLeast(0)
            if (queuedStreamWriteCount > 0) queuedStreamWriteCount -= 1
        }
    }

    /**
     * Called after every piece finishes, so budget freed by one stream can admit pieces of any
     * stream. Ids are copied first; streams no longer registered have their queues dropped.
     */
    private fun pumpAllStreamWrites(generation: Long) {
        if (!isGenerationCurrent(generation, null)) return
        val streamIds = synchronized(writeQueueLock) {
            queuedStreamWrites.keys.toList()
        }
        for (streamId in streamIds) {
            val stream = streams[streamId]
            if (stream == null) {
                synchronized(writeQueueLock) { dropQueuedStreamWritesLocked(streamId) }
            } else {
                pumpStreamWrites(streamId, stream, generation)
            }
        }
    }

    /* Admits queued writes to the control executor in pieces of at most
       WRITE_PIECE_BYTES while the write budget allows. */
    private fun pumpStreamWrites(streamId: Long, stream: QuicStream, generation: Long) {
        // The first entry not yet fully admitted is sliced from its admittedBytes onward. The loop
        // ends quietly when the queue runs out or the budget refuses a piece and resumes when
        // pumpAllStreamWrites runs after a release; only a rejected submission breaks out to close
        // the socket.
        synchronized(writeQueueLock) {
            while (true) {
                if (!isGenerationCurrent(generation, null) || streams[streamId] !== stream) {
                    dropQueuedStreamWritesLocked(streamId)
                    return
                }
                val queue = queuedStreamWrites[streamId] ?: return
                // Earlier entries may still have pieces in flight; they stay queued until their
                // last piece completes.
                val entry = queue.firstOrNull { !it.fullyAdmitted } ?: return
                val requested = minOf(
                    entry.data.size - entry.admittedBytes,
                    WRITE_PIECE_BYTES
                )
                if (!writeBudget.reserve(streamId, requested)) return
                val offset = entry.admittedBytes
                entry.admittedBytes += requested
                // A zero-length closing entry is fully admitted by its single empty piece.
                entry.fullyAdmitted = entry.admittedBytes == entry.data.size
                val piece = KLQUICStreamWritePiece(entry, offset, requested, entry.fullyAdmitted)
                if (!submitControl { writePiece(streamId, stream, generation, piece) }) {
                    writeBudget.release(streamId, requested)
                    break
                }
            }
        }
        closeWithNotification(KLQUICAdmissionException("QUIC control executor rejected stream write"))
    }

    private fun writePiece(
        streamId: Long,
        expectedStream: QuicStream,
        generation: Long,
        piece: KLQUICStreamWritePiece
    ) {
        // Runs on the control thread. A piece for a closed generation or a replaced stream is
        // skipped, but finally still releases its budget and pumps again.
        try {
            if (!isGenerationCurrent(generation, null) || streams[streamId] !== expectedStream) {
                return
            }
            val output = expectedStream.outputStream
            outputGuard.watch(expectedStream)
            if (piece.length > 0) {
                output.write(piece.entry.data, piece.offset, piece.length)
                output.flush()
            }
            // Intermediate pieces end here; the entry's close, its removal from the queue and
            // quicSocketDidWrite happen only with the last piece.
            if (!piece.last) return
            if (piece.entry.closeOutput) {
                // A close belonging to a caller's write may throw and fail the stream; a close
                // from closeStream or the automatic half-close ignores errors.
                if (piece.entry.notify) {
                    output.close()
                } else runCatching { output.close() }
                outputDidClose(streamId, expectedStream)
            }
            // The entry's full size leaves the queue totals only now, so queue limits count a
            // write until its last piece is written.
            synchronized(writeQueueLock) {
                val queue = queuedStreamWrites[streamId]
                if (queue?.remove(piece.entry) == true) {
                    queuedStreamWriteBytes =
                        (queuedStreamWriteBytes - piece.entry.data.size).coerceAtLeast(0)
                    if (queuedStreamWriteCount > 0) queuedStreamWriteCount -= 1
                    if (queue.isEmpty()) queuedStreamWrites.remove(streamId)
                }
            }
            if (!piece.entry.notify) return
            val current = delegate
            if (isGenerationCurrent(generation, null) && delegate === current) {
                current?.quicSocketDidWrite(this, streamId, piece.entry.tag)
            }
        } catch (exception: Exception) {
            // A failure on a stream that was reset or replaced meanwhile is ignored.
            if (streams[streamId] !== expectedStream) return
            val peerEndedWithBufferedPayload = streamFailuresIsolated &&
                connection?.isConnected == true
            if (peerEndedWithBufferedPayload) {
                /* With isolated failures on a live connection, a failed write
                   ends only this stream's output. */
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "QUIC stream $streamId ended before its buffered payload finished writing: $exception"
                    }, level)
                }
                // Marks the output as both queued and closed, so later writes are ignored and
                // readLoop's cleanup does not queue another close; if the peer had already
                // finished, the stream is unregistered now.
                synchronized(streams) {
                    outputCloseQueued.add(streamId)
                    outputClosedStreams.add(streamId)
                    if (streamId in peerFinishedStreams) unregisterStreamLocked(streamId)
                }
                synchronized(writeQueueLock) { dropQueuedStreamWritesLocked(streamId) }
                val current = delegate
                if (isGenerationCurrent(generation, null) && delegate === current) {
                    current?.quicSocketDidStopStreamWrite(this, streamId, exception)
                }
                return
            }
            // Without isolation, or once the connection is no longer connected, any write failure
            // closes the whole socket.
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "QUIC stream write failed: $exception" }, level)
            }
            closeWithNotification(exception)
        } finally {
            writeBudget.release(streamId, piece.length)
            pumpAllStreamWrites(generation)
        }
    }

    /**
     * Returns -1 when there is no connection, the socket is closed, MAX_OPEN_STREAMS streams are
     * registered, or Kwik fails to create the stream. The capacity check here and the registration
     * are separate steps, so registerStream checks capacity again.
     */
    private fun openStream(bidirectional: Boolean, allowPeerStreams: Boolean = false): Long {
        val connection = connection ?: return -1L
        val generation = callbackGeneration.get()
        if (!isGenerationCurrent(generation, connection)) return -1L
        val hasCapacity = synchronized(streams) { streams.size < MAX_OPEN_STREAMS }
        if (!hasCapacity) return -1L
        return try {
            registerStream(connection.createStream(bidirectional), generation, allowPeerStreams)
        } catch (exception: Exception) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "QUIC failed to open stream: $exception" }, level)
            }
            -1L
        }
    }

    internal fun registerStreamForTesting(stream: QuicStream, openedByPeer: Boolean): Long {
        return registerStream(stream, callbackGeneration.get(), openedByPeer)
    }

    internal fun streamForTesting(streamId: Long): QuicStream? = streams[streamId]

    private fun registerStream(
        stream: QuicStream,
        generation: Long = callbackGeneration.get(),
        openedByPeer: Boolean = false
    ): Long {
        // Returns the stream id, or -1 for a stale generation, a full table, an id already
        // registered, or a reader that could not start.
        if (!isGenerationCurrent(generation, null)) return -1L
        val streamId = stream.streamId.toLong()
        val reserved = synchronized(streams) {
            if (streams.size >= MAX_OPEN_STREAMS || streamId in streams) false
            else run {
                streams[streamId] = stream
                true
            }
        }
        if (!reserved) return -1L
        /* Only streams with a readable side get a reader. */
        if (stream.isBidirectional || isPeerInitiatedUnidirectional(stream)) {
            val gate = KLQUICStreamReadGate(openedByPeer)
            readGates[streamId] = gate
            // On reader rejection the registration is undone; startStreamReader has already closed
            // the socket.
            if (!startStreamReader(stream, generation, gate)) {
                streams.remove(streamId, stream)
                readGates.remove(streamId, gate)
                return -1L
            }
        }
        return streamId
    }

    /* Unidirectional streams with odd ids are opened by the server. */
    private fun isPeerInitiatedUnidirectional(stream: QuicStream): Boolean {
        // Stream id 3 has the low bit set and counts; id 2 does not, and bidirectional streams
        // never count.
        return stream.isUnidirectional && (stream.streamId and 1) == 1
    }

    /**
     * The reader captures this generation and gate, so the loop serves only this registration.
     */
    private fun startStreamReader(stream: QuicStream, generation: Long, gate: KLQUICStreamReadGate): Boolean {
        return try {
            readerExecutor.execute {
                readLoop(stream.streamId.toLong(), stream.inputStream, generation, gate)
            }
            true
        } catch (_: RejectedExecutionException) {
            closeWithNotification(KLQUICAdmissionException("QUIC stream reader admission exceeded"))
            false
        }
    }

    private fun readLoop(streamId: Long, input: InputStream) {
        readLoop(streamId, input, callbackGeneration.get(), null)
    }

    private fun readLoop(
        streamId: Long,
        input: InputStream,
        generation: Long,
        gate: KLQUICStreamReadGate?
    ) {
        // Reads up to 16 KiB at a time; each delivered chunk is a fresh copy the delegate may
        // keep.
        val buffer = ByteArray(16 * 1024)
        var endedNormally = false
        var failure: Exception? = null
        try {
            // The generation is checked again after awaitTurn because the socket can close while
            // that call waits.
            while (isGenerationCurrent(generation, null) && (gate == null || gate.awaitTurn()) && isGenerationCurrent(generation, null)) {
                val read = input.read(buffer)
                // A negative count is the peer's FIN on the read side.
                if (read < 0) {
                    endedNormally = true
                    break
                }
                if (read > 0) {
                    if (read > MAX_READ_CALLBACK_BYTES) {
                        throw KLQUICAdmissionException("QUIC stream read exceeded callback budget")
                    }
                    val received = buffer.copyOf(read)
                    val current = delegate
                    if (isGenerationCurrent(generation, null) && delegate === current) {
                        current?.quicSocketDidRead(this, streamId, received)
                    }
                }
            }
        } catch (exception: Exception) {
            /* A failure of a superseded generation is not reported. */
            failure = if (isGenerationCurrent(generation, null)) {
                // A closed-stream error with a recorded peer reset is reported as
                // KLQUICStreamResetException carrying that code.
                if (exception is StreamClosedException && streamResetCodes.containsKey(streamId)) {
                    KLQUICStreamResetException(streamResetCodes[streamId])
                } else exception
            } else null
        } finally {
            // Cleanup always runs: the reset code and the gate are removed, then the stream is
            // either kept for its write half or unregistered.
            streamResetCodes.remove(streamId)
            if (gate != null) {
                gate.close()
                readGates.remove(streamId, gate)
            }
            var writeHalfRemains = false
            var isolatedStream: QuicStream? = null
            val registered = synchronized(streams) {
                val activeStream = streams[streamId]
                // Three outcomes: already unregistered elsewhere, so no callback; a peer FIN on a
                // bidirectional stream whose output is still open, so it stays registered and
                // marked peer-finished; anything else, so it is unregistered.
                when {
                    activeStream == null -> false
                    /* A remote FIN on a bidirectional stream ends only the
                       receive half; the write half stays until it is closed. */
                    endedNormally && activeStream.isBidirectional &&
                        streamId !in outputClosedStreams &&
                        isGenerationCurrent(generation, null) -> {
                        peerFinishedStreams.add(streamId)
                        // If a close is already queued, that close finishes the stream later
                        // through outputDidClose.
                        writeHalfRemains = streamId !in outputCloseQueued
                        true
                    }
                    else -> {
                        // Chosen for a reset only when isolation is on, the failure belongs to the
                        // current generation, and this side can still write.
                        if (streamFailuresIsolated && failure != null &&
                            isGenerationCurrent(generation, null) &&
                            streamId !in outputClosedStreams &&
                            !isPeerInitiatedUnidirectional(activeStream)
                        ) {
                            isolatedStream = activeStream
                        }
                        unregisterStreamLocked(streamId)
                        true
                    }
                }
            }
            /* The automatic half-close goes through the ordered write queue so
               it cannot overtake queued payload. */
            if (writeHalfRemains) {
                enqueueStreamWrite(
                    streamId = streamId,
                    data = ByteArray(0),
                    tag = null,
                    closeOutput = true,
                    notify = false
                )
            }
            val resetStream = isolatedStream
            if (resetStream != null) {
                /* An isolated read failure also resets this stream's output. */
                synchronized(writeQueueLock) { dropQueuedStreamWritesLocked(streamId) }
                // A peer reset with code 7 arrives as KLQUICStreamResetException(7) and the output
                // is reset with 7 as well; any other failure uses QUIC_INTERNAL_ERROR_CODE.
                val errorCode = (failure as? KLQUICStreamResetException)?.errorCode ?: QUIC_INTERNAL_ERROR_CODE
                outputGuard.forget(streamId)
                runCatching { resetStream.resetStream(errorCode) }
            }
            // failure is null after a normal end, so quicSocketDidCloseStream reports clean ends
            // and errors alike; a stream kept for its write half is reported here too, with null.
            if (registered && isGenerationCurrent(generation, null)) {
                val current = delegate
                if (delegate === current) current?.quicSocketDidCloseStream(this, streamId, failure)
            }
        }
    }

    /**
     * Looks the field up by name on the object's class and every superclass; null when no class
     * declares it.
     */
    private fun readField(target: Any, name: String): Any? {
        return findField(target, name)?.get(target)
    }

    private fun findField(target: Any, name: String): Field? {
        var current: Class<*>? = target.javaClass
        while (current != null) {
            runCatching { current!!.getDeclaredField(name) }.getOrNull()?.let { field ->
                field.isAccessible = true
                return field
            }
            current = current.superclass
        }
        return null
    }

    /**
     * Callers advance the generation before this runs, so any task still running sees itself as
     * stale. Stream tables, queues and budgets are emptied first, then the connection is closed
     * and both executors are shut down with interrupts.
     */
    private fun cleanup() {
        connected.set(false)
        synchronized(streams) {
            streams.clear()
            outputCloseQueued.clear()
            outputClosedStreams.clear()
            peerFinishedStreams.clear()
        }
        readGates.values.forEach(KLQUICStreamReadGate::close)
        readGates.clear()
        streamResetCodes.clear()
        synchronized(writeQueueLock) {
            queuedStreamWrites.clear()
            queuedStreamWriteBytes = 0L
            queuedStreamWriteCount = 0
        }
        writeBudget.clear()
        outputGuard.close()
        runCatching { connection?.close() }
        connection = null
        executor.shutdownNow()
        readerExecutor.shutdownNow()
    }

    /**
     * Runs at most once per socket, sharing the closed flag with disconnect. The delegate is read
     * before cleanup and notified only if the field still holds the same object afterwards.
     */
    internal fun closeWithNotification(exception: Exception?) {
        if (!closed.compareAndSet(false, true)) return
        callbackGeneration.updateAndGet(::nextGeneration)
        val current = delegate
        cleanup()
        if (delegate === current) current?.quicSocketDidClose(this, exception)
    }

    /**
     * Without a connection argument only the closed flag and the generation count; with one, that
     * exact connection must also still be the current one.
     */
    internal fun isGenerationCurrent(generation: Long, connection: QuicClientConnection? = null): Boolean {
        return !closed.get() &&
            callbackGeneration.get() == generation &&
            (connection == null || this.connection === connection)
    }

    /**
     * False when MAX_CONTROL_TASKS tasks are already queued or the executor is shut down; callers
     * treat false as a reason to close.
     */
    private fun submitControl(task: () -> Unit): Boolean {
        return try {
            executor.execute { task() }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    /* Kwik's console logger when the debug property is set, otherwise the quiet reset recorder. */
    private fun logger(): Logger {
        // Any property value other than true keeps the quiet recorder. The debug logger switches
        // on every Kwik output category, including secrets and raw packets, and records no reset
        // codes.
        if (!java.lang.Boolean.getBoolean("klnekit.quic.debug")) return ResetRecorder()
        val logger = SysOutLogger()
        logger.timeFormat(Logger.TimeFormat.Long)
        logger.logPackets(true)
        logger.logSecrets(true)
        logger.logDecrypted(true)
        logger.logRaw(true)
        logger.logDebug(true)
        return logger
    }
}
