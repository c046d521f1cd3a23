package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManagerDelegate
import datagram.ReceivedDatagram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * SOCKS5 UDP proxy server.
 *
 * A [KLUDPListener] receives SOCKS5 UDP datagrams from local apps; their
 * payloads are handed to a [TunnelSink] (by default [KLUDPTunnelManager]).
 * Responses come back through [didReceive], get a SOCKS5 UDP header and are
 * sent to the `fromHost:fromPort` of the originating app.
 *
 * Sessions idle for more than 60 seconds are removed.
 */
class KLUDPProxyServer(
    private val tunnelSink: TunnelSink = KLUDPTunnelManagerSink,
    private val clientSender: ClientSender? = null
) : KLUDPListenerDelegate, KLUDPTunnelManagerDelegate {

    // ---- Session tracking --------------------------------------------------

    /**
     * One entry per logical SOCKS5 UDP flow.
     *
     * @param toHost     Remote destination host.
     * @param toPort     Remote destination port.
     * @param fromHost   IP address of the app that sent the first datagram.
     * @param fromPort   Source port of the app that sent the first datagram.
     * @param localPort  Per-session number taken from a counter, used to match tunnel responses.
     * @param lastUpdatedTime Unix timestamp (ms) of the last datagram seen on this flow.
     */
    data class UDPSession(
        val toHost: String,
        val toPort: Int,
        val fromHost: String,
        val fromPort: Int,
        val localPort: Int,
        var lastUpdatedTime: Long = System.currentTimeMillis()
    )

    private val sessions = ConcurrentHashMap<String, UDPSession>()
    private val listener = KLUDPListener()
    /**
     * Starts at 0, so the first session gets localPort 1.
     */
    private var localPortCounter = 0  // for deterministic per-session localPort assignment

    /** Whether the server is currently running. */
    var isRunning: Boolean = false
        private set

    // ---- Timeout management -------------------------------------------------

    companion object {
        const val SOCKS5_UDP_MAGIC_IPV4 = "0.0.0.0"
        const val SOCKS5_UDP_MAGIC_IPV6 = "::"
    }

    private var scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob()
    )
    private var timeoutJob: Job? = null

    private fun startTimeoutCheck() {
        timeoutJob?.cancel()
        if (!scope.isActive) scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        timeoutJob = scope.launch {
            while (isActive) {
                // Sweeps run every 30 s and drop sessions idle over 60 s, so an idle session can
                // survive close to 90 s before removal.
                delay(30_000)
                val cutoff = System.currentTimeMillis() - 60_000L
                sessions.entries.removeAll { (_, session) ->
                    session.lastUpdatedTime < cutoff
                }
            }
        }
    }

    // ---- Delegate: datagrams coming back from the tunnel --------------------

    /**
     * A response arrived from the tunnel for the session whose [UDPSession.localPort]
     * equals [toPort].
     *
     * The payload is prefixed with a SOCKS5 UDP header carrying the session's
     * remote destination and sent back to the app that opened the session.
     */
    override fun didReceive(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int) {
        // Responses arriving after stop or after the listener closed itself are discarded.
        if (!isRunning) return

        // Responses are matched by localPort alone, because the tunnel is given session.localPort
        // as the source port in place of the app's real port; this is a linear scan over all
        // sessions.
        val session = sessions.values.firstOrNull { it.localPort == toPort }
        if (session != null) {
            session.lastUpdatedTime = System.currentTimeMillis()
            val header = buildSOCKS5Header(session.toHost, session.toPort)
            val reply = header + data
            // With the listener closed, replies go through clientSender; if none was supplied, the
            // reply is dropped.
            if (!listener.isClosed) {
                listener.sendDataTo(session.fromHost, session.fromPort, reply)
            } else {
                clientSender?.sendDataTo(session.fromHost, session.fromPort, reply)
            }
        }
    }

    // ---- Tunnel sink abstraction --------------------------------------------

    /**
     * Abstract sink for writing datagrams to the tunnel.
     * Defaults to [KLUDPTunnelManagerSink].
     */
    interface TunnelSink {
        fun writeToDomain(data: ByteArray, fromHost: String, fromPort: Int, toDomain: String, toPort: Int)
        fun writeToHost(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int)
    }

    /** Sends replies to apps when the listener is closed. */
    interface ClientSender {
        fun sendDataTo(host: String, port: Int, data: ByteArray)
    }

    /** Production implementation — delegates to [KLUDPTunnelManager] singleton. */
    object KLUDPTunnelManagerSink : TunnelSink {
        override fun writeToDomain(data: ByteArray, fromHost: String, fromPort: Int, toDomain: String, toPort: Int) =
            KLUDPTunnelManager.writeToDomain(data, fromHost, fromPort, toDomain, toPort)

        override fun writeToHost(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int) =
            KLUDPTunnelManager.writeToHost(data, fromHost, fromPort, toHost, toPort)
    }

    /**
     * Testing hook: mark the server as running without binding the listener.
     */
    internal fun markRunningForTest() {
        isRunning = true
    }

    /** Build a SOCKS5 UDP header (domain address type) for the given destination. */
    private fun buildSOCKS5Header(host: String, port: Int): ByteArray {
        val bytes = host.toByteArray(Charsets.UTF_8)

        // Seven fixed bytes (RSV 2, FRAG, ATYP, length, port 2) plus the name. For "a.com" (5
        // bytes) that gives 12 bytes. Replies always use the domain type, even for IP
        // destinations.
        val header = ByteArray(bytes.size + 7) // RSV + FRAG + ATYP + len + host + port

        header[0] = 0x00
        header[1] = 0x00
        header[2] = 0x00 // FRAG = 0
        header[3] = 0x03 // ATYP = DOMAIN
        header[4] = bytes.size.toByte()
        System.arraycopy(bytes, 0, header, 5, bytes.size)
        // The port is written high byte first: 443 gives 0x01 then 0xBB.
        header[5 + bytes.size] = ((port shr 8) and 0xFF).toByte()
        header[6 + bytes.size] = (port and 0xFF).toByte()

        return header
    }

    // ---- Server lifecycle ---------------------------------------------------

    /**
     * Start the UDP proxy server on [localPort].
     *
     * Binds a single [KLUDPListener] to [localPort]. The delegate is wired so
     * incoming SOCKS5 UDP datagrams from local apps are processed. Traffic is
     * routed via [KLUDPTunnelManager] to the remote target.
     *
     * @param localPort  The local port to bind.
     */
    fun startServerWithLocalPort(localPort: Int) {
        // A repeat start while running is ignored.
        if (isRunning) return
        // Any earlier binding is closed before rebinding to the new port.
        if (!listener.isClosed) listener.close()
        listener.delegate = this
        listener.bindToPort(localPort)
        isRunning = true
        // Registering here is what routes tunnel responses into didReceive.
        KLUDPTunnelManager.socks5Delegate = this
        startTimeoutCheck()
    }

    /** Stop the UDP proxy server and tear down all sessions. */
    fun stopUDPServer() {
        isRunning = false
        timeoutJob?.cancel()
        // Clears the tunnel delegate only if it still points at this instance, so a server
        // registered later is not detached.
        if (KLUDPTunnelManager.socks5Delegate === this) {
            KLUDPTunnelManager.socks5Delegate = null
        }
        listener.delegate = null
        if (!listener.isClosed) listener.close()
        sessions.clear()
        scope.cancel()
    }

    // ---- Delegate method used by KLUDPListener ------------------------------

    override fun udpListenerDidClose(listener: KLUDPListener, error: Error?) {
        // Listener closed; update running state.
        isRunning = false
    }

    /**
     * A datagram arrived from a local app.
     *
     * The SOCKS5 UDP header format:
     *   - 2 bytes RSV    (must be 0x0000)
     *   - 1 byte  FRAG   (only 0x00 is supported)
     *   - 1 byte  ATYP   (0x01 IPv4 / 0x03 DOMAIN / 0x04 IPv6)
     *   - n bytes ADDR   (4 for IPv4, length byte + name for domain, 16 for IPv6)
     *   - 2 bytes PORT   (big-endian)
     *   - the rest is the payload, may be empty
     */
    override fun udpListenerDidReceiveData(listener: KLUDPListener, data: ByteArray?, remoteEndpoint: ReceivedDatagram?) {
        if (data == null) return
        val remote = remoteEndpoint?.socketAddress as? InetSocketAddress ?: return
        val fromHost = remote.address?.hostAddress ?: return
        val fromPort = remote.port

        // RSV, FRAG and ATYP must all be present before any address is read.
        if (data.size < 4) return

        val rsv1 = data[0].toInt() and 0xFF
        val rsv2 = data[1].toInt() and 0xFF
        if (rsv1 != 0 || rsv2 != 0) {
            val level = KLLogLevel.Warning
            // The message is built only when Warning passes the file log level and some log
            // section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { String.format("SOCKS5 UDP: non-zero RSV (%02x %02x) from $fromHost:$fromPort, dropped", data[0], data[1]) },
                    level
                )
            }
            return
        }

        val frag = data[2].toInt() and 0xFF
        if (frag != 0) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "SOCKS5 UDP: fragmented datagram (FRAG=$frag) not supported, dropped" },
                    level
                )
            }
            return
        }

        val atyp = data[3].toInt() and 0xFF
        var offset = 4
        val toHost: String
        val isDomain: Boolean
        val isIPv6: Boolean

        when (atyp) {
            0x01 -> {
                if (offset + 4 > data.size) return
                toHost = formatIPv4(data.copyOfRange(offset, offset + 4))
                isDomain = false
                isIPv6 = false
                offset += 4
            }
            0x03 -> {
                if (offset >= data.size) return
                val len = data[offset].toInt() and 0xFF
                // A zero-length domain name is rejected.
                if (len == 0) return
                offset += 1
                if (offset + len > data.size) return
                toHost = String(data, offset, len)
                isDomain = true
                isIPv6 = false
                offset += len
            }
            0x04 -> {
                if (offset + 16 > data.size) return
                toHost = formatIPv6(data.copyOfRange(offset, offset + 16))
                isDomain = false
                isIPv6 = true
                offset += 16
            }
            else -> return
        }

        if (offset + 2 > data.size) return
        // Big-endian: bytes 0x01 0xBB give port 443.
        val toPort = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
        offset += 2

        // When the header fills the whole datagram, this yields an empty payload, which is still
        // forwarded.
        val payload = data.copyOfRange(offset, data.size)

        val sessionKey = "$toHost:$toPort:$fromHost:$fromPort"
        val session = sessions.computeIfAbsent(sessionKey) {
            UDPSession(toHost, toPort, fromHost, fromPort, ++localPortCounter)
        }
        session.lastUpdatedTime = System.currentTimeMillis()

        // Domain targets and IP targets use separate tunnel entry points.
        val magicIP = if (isIPv6) SOCKS5_UDP_MAGIC_IPV6 else SOCKS5_UDP_MAGIC_IPV4
        if (isDomain) {
            // The tunnel sees magicIP and session.localPort as the source, never the app's
            // address, so replies can only be routed back through the localPort lookup in
            // didReceive.
            tunnelSink.writeToDomain(payload, magicIP, session.localPort, toHost, toPort)
        } else {
            tunnelSink.writeToHost(payload, magicIP, session.localPort, toHost, toPort)
        }
    }

    private fun formatIPv4(bytes: ByteArray): String {
        val b0 = bytes[0].toInt() and 0xFF
        val b1 = bytes[1].toInt() and 0xFF
        val b2 = bytes[2].toInt() and 0xFF
        val b3 = bytes[3].toInt() and 0xFF
        return "$b0.$b1.$b2.$b3"
    }

    private fun formatIPv6(bytes: ByteArray): String {
        // Each byte pair becomes four lowercase hex digits, giving eight groups joined by ':' with
        // no zero compression. The loopback address becomes
        // "0000:0000:0000:0000:0000:0000:0000:0001".
        return bytes.toList().windowed(2, 2, true).joinToString(":") {
            String.format("%02x%02x", it[0], it[1])
        }
    }
}
