package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSCrypt
import com.CalreZa.KLNEKit.Shadowsocks.KLSSEncrypt
import com.CalreZa.KLNEKit.Shadowsocks.KLSimpleObfs
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.toHex
import java.io.ByteArrayOutputStream
import kotlin.math.min

class KLSSAdapterSocket(
    val host: String,
    val port: Int,
    private val method: String,
    private val password: String?,
    private val obfs: String = "",
    private val obfsHost: String = "",
) : KLAdapterSocket() {

    /**
     * Resolved once from method and password; when it is null, every write fails in
     * encryptIfNeeded and disconnects.
     */
    private val encrypt: KLSSCrypt? = KLSSEncrypt[method, password]
    private val simpleObfs = if (obfs.equals("http", true) || obfs.equals("tls", true)) {
        KLSimpleObfs(obfs, obfsHost)
    } else null

    /**
     * Must be set before openSocket; when it is null or there is no base socket, a plain TCP
     * connect is used.
     */
    var streamTransport: KLShadowsocksStreamTransport? = null
    /**
     * Becomes Forwarding only in startAdapter; until then, write completions are not passed to the
     * delegate.
     */
    private var internalStatus = KLSSAdapterStatus.Invalid
    /**
     * HandShake means the next processWrite must prepend the address header; processWrite switches
     * it to Normal.
     */
    private var packetCount = KLSSAdapterPacketCount.HandShake

    /**
     * Built on first use and shut down after the socket closes, so a task dispatched after close
     * depends on how the queue handles shutdown.
     */
    private val ssQueue by lazy { createSsQueue() }

    enum class KLSSAdapterStatus {
        Invalid, Forwarding
    }

    enum class KLSSAdapterPacketCount {
        HandShake, Normal
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)

        // super.openSocket may leave the adapter cancelled, and then no connect is attempted.
        if (isCancelled()) return
        internalStatus = KLSSAdapterStatus.Invalid

        val transport = streamTransport
        val rawSocket = socket

        // The wrapper may replace the socket, and platformTLS decides whether the connect itself
        // does TLS with the transport's peer name and verification setting.
        if (transport != null && rawSocket != null) {
            val wrapping = transport.socketWrapping(rawSocket, this)
            socket = wrapping.socket
            socket?.connect(
                host = host,
                port = port,
                useTLS = wrapping.platformTLS,
                tlsServerName = transport.peerName,
                skipCertVerification = transport.skipVerify,
                alpn = emptyList(),
            )
        } else {
            socket?.connect(host, port)
        }
    }

    override fun readData() {
        if (isCancelled()) return
        socket?.read()
    }

    override fun write(data: ByteArray, writeId: Int?) {
        // Queued so that the handshake flag and cipher state change in one order across user
        // writes and the header-only write.
        ssQueue.dispatch { processWrite(data) }
    }

    override fun startAdapter() {
        internalStatus = KLSSAdapterStatus.Forwarding
        // Resetting here makes the first payload after readiness carry the address header again.
        packetCount = KLSSAdapterPacketCount.HandShake
        delegate?.didBecomeReadyToForward(this)

        // If nothing has been written yet, send the address header on its own.
        KLHeaderAlone.schedule {
            ssQueue.dispatch {
                // The check runs on the queue, so if a user write was queued first it has already
                // taken the handshake and this does nothing.
                if (packetCount == KLSSAdapterPacketCount.HandShake && !isCancelled() && socket != null) {
                    logIfEnabled(KLLogLevel.Developing) { "SS no write 100 ms after ready: the address goes out alone" }
                    // WRITE_TAG marks the header-only write so its completion is not reported to the delegate.
                    processWrite(ByteArray(0), KLHeaderAlone.WRITE_TAG)
                }
            }
        }
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        // Close handling runs on the same queue as reads and writes.
        ssQueue.dispatch {
            super.tcpSocketDidClose(socket, e)
            ssQueue.shutdown()
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        // Empty reads are not dispatched and trigger no further read.
        if (data.isEmpty()) return

        ssQueue.dispatch {
            val decodeData: ByteArray? = run read@{
                val decodedObfs = simpleObfs?.deobfsResponse(data)
                if (simpleObfs != null && decodedObfs == null) {
                    logIfEnabled(KLLogLevel.Warning) { "OBFS(SS) decode fail server=${KLLogManager.boundedString(host, 253)}" }
                    disconnect()
                    return@read null
                }

                val payload = decodedObfs ?: data
                if (payload.isEmpty()) return@read null

                val decrypted = try {
                    encrypt?.decrypt(payload)
                } catch (e: Exception) {
                    logIfEnabled(KLLogLevel.Fatal) { "Decrypt read SS data failed: ${e.message}" }
                    disconnect()
                    return@read null
                }
                // A cipher that returns nothing for this input delivers nothing, and the socket
                // reads again.
                if (decrypted != null && decrypted.isEmpty()) return@read null

                logIfEnabled(KLLogLevel.Developing) { "[READ-DEC] ${decrypted?.toHex()}" }
                logIfEnabled(KLLogLevel.Developer) { "Decrypt data length: ${decrypted?.size}" }
                decrypted
            }

            // A null result after a disconnect leads to another read only when the adapter is not
            // cancelled.
            if (decodeData != null) {
                delegate?.didRead(decodeData, this)
            } else if (!isCancelled()) {
                readData()
            }
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, writeId: Int?) {
        super.tcpSocketDidWrite(socket, length, writeId)
        // The completion of the header-only write is swallowed, so the delegate sees only writes
        // it asked for.
        if (writeId == KLHeaderAlone.WRITE_TAG) return

        logIfEnabled(KLLogLevel.Developer) { "Write delegate data" }
        if (internalStatus == KLSSAdapterStatus.Forwarding) {
            delegate?.didWrite(null, this)
        }
    }

    private fun processWrite(data: ByteArray, writeId: Int? = null) {
        if (isCancelled()) return

        // The first packet carries the target address header in front of the data.
        val isHandshake = packetCount == KLSSAdapterPacketCount.HandShake
        val payload = if (isHandshake) {
            packetCount = KLSSAdapterPacketCount.Normal
            // Needs session, its host and its port to be set, or the !! throws on the queue.
            KLNetworkUtils.socks5PacketHeader(session!!.host!!, session!!.port!!) + data
        } else data

        logIfEnabled(KLLogLevel.Developing) { "[WRITE-DEC] ${payload.toHex()}" }
        logIfEnabled(KLLogLevel.Developer) { "Go to write length: ${payload.size}" }

        val obfsLayer = simpleObfs
        val encryptedPayload = if (obfsLayer != null) {
            val out = ByteArrayOutputStream(payload.size + 256)

            var offset = 0
            val count = payload.size

            // Encrypt and obfuscate in chunks; the first handshake chunk is kept smaller.
            while (true) {
                val maxBytes = if (isHandshake && offset == 0) OBFS_FIRST_CHUNK_MAX else OBFS_PLAIN_CHUNK_MAX
                val end = min(count, offset + maxBytes)
                val chunk = payload.copyOfRange(offset, end)
                // If one chunk fails, the whole write is dropped after the disconnect, and no
                // earlier chunk is sent.
                val encryptedChunk = encryptIfNeeded(chunk) ?: return
                out.write(obfsLayer.obfsRequest(encryptedChunk))
                if (end >= count) break
                offset = end
            }
            out.toByteArray()
        } else {
            encryptIfNeeded(payload) ?: return
        }

        logIfEnabled(KLLogLevel.Developing) { "[WRITE-ENC] ${encryptedPayload.toHex()}" }
        logIfEnabled(KLLogLevel.Developer) { "Write encrypt length: ${encryptedPayload.size}" }
        // The writeId is passed on so that tcpSocketDidWrite can recognise the header-only write.
        super.write(encryptedPayload, writeId)
    }

    private fun encryptIfNeeded(raw: ByteArray): ByteArray? {
        // Both a thrown exception and a null result disconnect and give null, and callers then
        // abandon the write.
        val encrypted = try {
            encrypt?.encrypt(raw)
        } catch (e: Exception) {
            logIfEnabled(KLLogLevel.Warning) {
                "SS encrypt failed server=${KLLogManager.boundedString(host, 253)}: ${e.javaClass.simpleName}"
            }
            disconnect()
            return null
        }
        if (encrypted == null) {
            logIfEnabled(KLLogLevel.Fatal) { "Encrypt write SS data fail" }
            disconnect()
            return null
        }
        return encrypted
    }

    // Logs only when the level is enabled for file logging and a log section is active.
    private inline fun logIfEnabled(level: KLLogLevel, crossinline message: () -> String) {
        val manager = KLLogManager
        // The message lambda runs only when this check passes, so hex dumps are not built
        // otherwise.
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ message() }, level)
        }
    }

    companion object {
        private const val OBFS_FIRST_CHUNK_MAX = 2048
        /**
         * 16 * 1024 - 128 is 16256 bytes.
         */
        private const val OBFS_PLAIN_CHUNK_MAX = 16 * 1024 - 128

        private fun createSsQueue() = KLSharedSerialQueue("KLSSAdapterSocket")
    }
}
