package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR.KLSSRProcessor
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Shadowsocks.KLSimpleObfs
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.toHex

import java.io.ByteArrayOutputStream

class KLSSRAdapterSocket(
    val host: String,
    private val port: Int,
    private val method: String,
    private val password: String,
    private val protocol: String,
    private val protocolParam: String,
    private val obfs: String,
    private val obfsParam: String
) : KLAdapterSocket() {
    /**
     * openSocket resets the status to Invalid, and startAdapter sets Forwarding only after the
     * session target validates; didWrite notifications are sent only in Forwarding.
     */
    enum class KLSSRAdapterStatus { Invalid, Forwarding }

    companion object {
        // Plain data per simple-obfs chunk after the first one.
        private const val OBFS_PLAIN_CHUNK_MAX = 16256

        // Keep the first header + first-data chunk in a single simple-obfs
        // segment.
        private const val OBFS_FIRST_CHUNK_MAX = 2048
    }

    /**
     * When this is set before openSocket, the raw TCP socket is replaced by the transport's
     * wrapped socket and connected with the transport's TLS flag, peer name and verification
     * setting; otherwise a plain connect is made.
     */
    var streamTransport: KLShadowsocksStreamTransport? = null

    // The SSR handshake does not send the address immediately after TCP
    // ready; KLHeaderAlone fires it if the user stays silent for 100 ms.

    private var internalStatus = KLSSRAdapterStatus.Invalid
    private val processor: KLSSRProcessor = KLSSRProcessor(
        host, port, method, password, protocol, protocolParam,
        obfs, obfsParam
    )

    // All processor calls run serially on this queue.
    private val ssrQueue: KLSharedSerialQueue by lazy { KLSharedSerialQueue("KLSSRAdapterSocket") }

    /**
     * When non-null, every outbound encrypted chunk passes through obfsRequest and every inbound
     * read passes through deobfsResponse before decryption.
     */
    private val simpleObfs: KLSimpleObfs? =
        if (KLSSRProcessor.isSimpleObfs(obfs)) KLSimpleObfs(obfs, obfsParam)
        else null

    internal val appliesSimpleObfs: Boolean
        get() = simpleObfs != null

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        // super.openSocket may have cancelled the adapter, so nothing is connected in that case.
        if (isCancelled()) return
        internalStatus = KLSSRAdapterStatus.Invalid
        val transport = streamTransport
        val tcp = socket
        if (transport != null && tcp != null) {
            val wrapped = transport.socketWrapping(tcp, this)
            // Later reads and writes must use the wrapped socket, so it replaces the field before
            // connect.
            socket = wrapped.socket
            socket?.connect(
                host, port,
                useTLS = wrapped.platformTLS,
                tlsServerName = transport.peerName,
                skipCertVerification = transport.skipVerify,
                alpn = emptyList()
            )
        } else {
            socket?.connect(host, port)
        }
    }

    override fun startAdapter() {
        val sessionHost = session?.host
        val sessionPort = session?.port
        // The target needs a non-empty host and a positive port; otherwise the error is logged if
        // the log settings allow, and the adapter disconnects without ever reporting it is ready.
        if (sessionHost.isNullOrEmpty() || sessionPort == null || sessionPort <= 0) {
            val level = KLLogLevel.Fatal
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Illegal session" }, level)
            }
            disconnect()
            return
        }
        internalStatus = KLSSRAdapterStatus.Forwarding
        delegate?.didBecomeReadyToForward(this)

        // The timer callback is dispatched onto ssrQueue, so its sentTargetHeader check runs after
        // any user write that was already queued.
        KLHeaderAlone.schedule {
            ssrQueue.dispatch { sendHeaderAloneIfSilent() }
        }
    }

    private fun sendHeaderAloneIfSilent() {
        // If the client wrote first, the header already went out with that data, so there is
        // nothing to send.
        if (processor.sentTargetHeader) return
        if (isCancelled()) return
        if (socket == null) return
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "SSR no write 100 ms after ready: the address goes out alone" },
                level
            )
        }
        // The empty payload still gets the target header, because sealed does not skip it while
        // the header is unsent; the internal tag keeps this write from reaching the delegate as
        // didWrite.
        processWrite(ByteArray(0), KLHeaderAlone.WRITE_TAG)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        // The close is handled behind any queued decrypt or encrypt work, and the queue is shut
        // down only after that.
        ssrQueue.dispatch {
            super.tcpSocketDidClose(socket, e)
            ssrQueue.shutdown()
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        // The copy keeps the queued task independent of later changes to the caller's array.
        val copy = data.copyOf()
        ssrQueue.dispatch {
            val decoded = if (simpleObfs != null) simpleObfs.deobfsResponse(copy) else copy
            // A null from deobfsResponse is treated as a framing failure and ends the connection.
            if (decoded == null) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "OBFS(SS) decode fail server=${KLLogManager.boundedString(host, 253)}" },
                        level
                    )
                }
                disconnect()
                return@dispatch
            }
            // Reading into an empty result means no payload arrived yet, so another read is
            // requested instead of calling decrypt.
            if (simpleObfs != null && decoded.isEmpty()) {
                if (!isCancelled()) this.readData()
                return@dispatch
            }
            val output = try {
                processor.decrypt(decoded)
            } catch (err: Exception) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "SSR decrypt failed server=${KLLogManager.boundedString(host, 253)}: ${err.javaClass.simpleName}" },
                        level
                    )
                }
                disconnect()
                return@dispatch
            }
            // Bytes the processor queued during decrypt go straight to super.write with the
            // internal tag, so they skip encryption and produce no didWrite.
            processor.consumePendingOutbound()?.let { obfsResponse ->
                val level = KLLogLevel.Developing
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[SSR-SED-PENDING] ${obfsResponse.toHex()}" }, level)
                }
                super.write(obfsResponse, KLHeaderAlone.WRITE_TAG)
            }
            // A null output means no plaintext is ready yet, so the adapter keeps reading unless
            // it was cancelled.
            if (output != null) {
                val level = KLLogLevel.Developing
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[SSR-REV] ${output.toHex()}" }, level)
                }
                delegate?.didRead(output, this)
            } else if (!isCancelled()) {
                this.readData()
            }
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // WRITE_TAG tags writes the adapter makes on its own (header alone, pending processor
        // output). The delegate never asked for these, so it gets no didWrite for them.
        if (tag == KLHeaderAlone.WRITE_TAG) return  // internal write, no notification
        if (internalStatus == KLSSRAdapterStatus.Forwarding) {
            delegate?.didWrite(null, this)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        // The copy keeps later changes to the caller's array out of the queued encryption.
        val copy = data.copyOf()
        ssrQueue.dispatch { processWrite(copy, tag) }
    }

    /**
     * User writes and the header-alone write both come through here; any encryption exception
     * disconnects instead of sending partial data.
     */
    private fun processWrite(data: ByteArray, tag: Int?) {
        if (isCancelled()) return
        val sealed = try {
            sealed(data)
        } catch (e: Exception) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "SSR encrypt failed server=${KLLogManager.boundedString(host, 253)}: ${e.javaClass.simpleName}" },
                    level
                )
            }
            disconnect()
            return
        }
        val level = KLLogLevel.Developing
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[SSR-SED] ${sealed.toHex()}" }, level)
        }
        super.write(sealed, tag)
    }

    private fun sealed(data: ByteArray): ByteArray {
        // These non-null assertions rely on startAdapter having checked the session host and port
        // before any write is accepted.
        val targetHost = session!!.host!!
        val targetPort = session!!.port!!.toInt()
        val ssrOutput = data
        val obfs = simpleObfs
        val alreadySentTargetHeader = processor.sentTargetHeader

        // Empty payloads still go out while the target header has not been
        // sent yet (header-alone write after user silence).
        if (obfs != null && (ssrOutput.isNotEmpty() || !alreadySentTargetHeader)) {
            // The capacity is only a starting size for the buffer, which grows as needed.
            val capacity = ssrOutput.size + 256
            val stream = java.io.ByteArrayOutputStream(capacity)
            var offset = 0
            while (true) {
                // Only the first chunk carries the target header, so its data budget is 2048 minus
                // the SOCKS5 header size, keeping header and data in one simple-obfs segment.
                val isFirstChunk = !alreadySentTargetHeader && offset == 0
                val socksHeaderBytes = if (isFirstChunk) {
                    com.CalreZa.KLNEKit.Utils.KLNetworkUtils
                        .socks5PacketHeader(targetHost, targetPort).size
                } else 0
                val maxAppData = if (isFirstChunk) {
                    OBFS_FIRST_CHUNK_MAX - socksHeaderBytes
                } else OBFS_PLAIN_CHUNK_MAX
                // Example: a 5000-byte write, header unsent, 20-byte header: the first chunk is
                // 0..2028, then 2028..5000. An empty payload gives end 0, one empty chunk, then
                // the loop breaks. coerceAtLeast(1) keeps the offset moving even if the header
                // reaches 2048 bytes.
                val end = minOf(ssrOutput.size, offset + maxAppData.coerceAtLeast(1))
                val chunk = ssrOutput.copyOfRange(offset, end)
                val ssrChunk = processor.encrypt(chunk, targetHost, targetPort)
                val obfsChunk = obfs.obfsRequest(ssrChunk)
                stream.write(obfsChunk)
                offset = end
                if (offset >= ssrOutput.size) break
            }
            return stream.toByteArray()
        }
        return processor.encrypt(ssrOutput, targetHost, targetPort)
    }
}
