package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.URI
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * The Tailscale control client — the engine that talks to a Headscale /
 * Tailscale control server. Each operation (fetch key → upgrade → handshake →
 * register → map-stream) is one focused method; [start] composes the connect
 * steps.
 *
 * High-level protocol summary:
 *   1. GET `<control>/key?v=<cap>` → ServerPublicKey (raw, prefix-stripped).
 *   2. HTTP/1.1 `Upgrade: tailscale-control-protocol`, with the Noise
 *      **initiation message** base64-encoded in the `X-Tailscale-Handshake`
 *      request header, to `<host>/ts2021`.
 *   3. Server replies `101 Switching Protocols`; the TCP stream is now Noise.
 *   4. Noise handshake (message 1 already sent in step 2 as a header).
 *   5. Inside Noise: register, then open the netmap stream (map-request).
 */
public open class KLTailscaleControlClient(
    public val controlUrl: String,
    public val machineKey: KLTailscaleKeyPair,
    public val authKey: String,
    nodeKey: KLTailscaleKeyPair,
    public val discoKey: KLTailscaleKeyPair,
    /** Transport for the control connection; null creates a real [SocketControlTransport]. */
    private val transport: KLControlTransport? = null,
) {
    // var, mutable: nodekey rotation on expiry — see rotateNodeKey.
    public var nodeKey: KLTailscaleKeyPair = nodeKey
        private set

    public val nodeKeyHex: String
        get() = nodeKey.publicHex

    public var state: KLTailscaleControlState = KLTailscaleControlState.Idle
        private set

    /** Watchdog window (nanoseconds) for the connect phase (fetch key → upgrade →
     *  handshake). Each of those phases re-arms it through [setState]; Idle,
     *  HandshakeComplete and Failed disarm it. When it lapses in the same phase
     *  the control transport is closed and the state becomes Failed. 0 or less
     *  disables it. */
    @Volatile
    public var connectWatchdogSecondsNanos: Long = 20_000_000_000L
    /**
     * Each arm or cancel bumps this counter, and a watchdog thread acts only if the value it took
     * when armed is still current, so a stale timer from an earlier phase or connect never fails a
     * later one.
     */
    private val connectWatchdogToken: java.util.concurrent.atomic.AtomicLong =
        java.util.concurrent.atomic.AtomicLong(0)

    @Volatile
    private var connectWatchdogPhase: KLTailscaleControlState = state

    /** The thread running the map-stream loop (set in [startMapStream]);
     *  [stopMapStream] closes the transport only when called from another
     *  thread, so a blocking read there unwinds. */
    @Volatile
    private var mapStreamThread: Thread? = null

    @Volatile
    private var mapStreamStopped: Boolean = false

    /** Common exit of the map-stream loop: clears [mapStreamThread], closes the
     *  transport (ignoring close failures) and returns [result] unchanged. */
    private fun finishMapStream(
        transport: KLControlTransport,
        result: KLTailscaleMapStreamResult,
    ): KLTailscaleMapStreamResult {
        // This is cleared first, so a later stopMapStream from any thread closes the transport
        // again, with close errors ignored.
        mapStreamThread = null
        try {
            transport.close()
        } catch (e: Throwable) {
            // Safe to ignore close failures
        }
        return result
    }

    /** The control server's public key from the `/key` exchange. */
    public var serverPublicKey: ByteArray? = null
        private set
    /** The Noise transport session, established after a successful handshake. */
    public var noise: KLTailscaleNoise? = null
        private set
    /** The protocol version in use once the handshake completes (the capability version). */
    public var protocolVersion: Int = 0
        private set
    public var earlyNoise: ByteArray? = null
        private set
    private var privateTransport: KLControlTransport? = null
    private var h2Session: KLTailscaleH2? = null

    /**
     * Sent as the /key query, to the Noise initiator, and as Version in register and map bodies.
     */
    private val capVer = 121
    private val hostOS = KLTailscaleRuntime.hostinfoOS(KLTailscaleRuntime.getCurrentPlatform())

    /**
     * 180 s without a decoded map record ends the stream as WatchdogExpired.
     */
    internal var mapWatchdogTimeoutNanos: Long = 180_000_000_000L

    /** Called with the accumulated netmap after every map record that carries
     *  more than one key. */
    public var onNetmap: ((KLTailscaleNetmapSnapshot) -> Unit)? = null

    /** Raw decoded control records. Distinct from [onNetmap]; fires for every
     *  decoded record. */
    public var onMapRecord: ((Map<String, Any?>) -> Unit)? = null

    /** Per-thread buffer that collects handshake bytes until Noise message 2 is complete. */
    private val pendingBuffer: ThreadLocal<java.io.ByteArrayOutputStream> =
        ThreadLocal.withInitial { java.io.ByteArrayOutputStream() }

    /** Decrypted inbound Noise bytes not yet consumed by the HTTP/2 framer
     *  (e.g. frames that arrived in the same read as the `/ts2021` upgrade). */
    private val pendingPlaintext = java.io.ByteArrayOutputStream()

    /** Our preferred DERP region (PreferredDERP in Hostinfo.NetInfo). */
    @Volatile
    public var preferredDERPRegion: Int = 0
        private set

    /** Networking facts we actually measured, merged into the Hostinfo.NetInfo of
     *  map requests. Volatile: written and read from different threads. */
    @Volatile
    public var netInfoMeasurements: Map<String, Any?>? = null

    /** Endpoints (`ip:port`) reported to control as the node's Endpoints in map
     *  requests. Volatile: also read off the receive thread. */
    @Volatile
    public var reportedEndpoints: List<String> = emptyList()
        private set

    /**
     * Start a NON-streaming map update: a second `/machine/map` POST — its own
     * HTTP/2 stream — carrying the current NetInfo and endpoints
     * (Stream=false, OmitPeers=true, ReadOnly=false).
     */
    private fun submitMapUpdate(hostname: String) {
        val transport = privateTransport ?: return
        val noise = noise ?: return
        // One HTTP/2 session is created lazily and shared by register, the map stream and these
        // updates.
        val h2 = ensureH2Session(transport, noise)
        val body = mapRequestBody(hostname, stream = false).toByteArray()
        val nodeKeyHeader = "nodekey:${nodeKey.publicHex}"
        val headers = listOf(
            ":method" to "POST",
            ":scheme" to "https",
            ":path" to mapPath(),
            ":authority" to controlHost(),
            "content-type" to "application/json",
            "content-length" to body.size.toString(),
            "ts-lb" to nodeKeyHeader,
            "user-agent" to "KLNEKit/1",
        )
        // The update is only submitted; its response is not awaited here.
        h2.submitPostWithHeaders(body, headers, true)
    }

    /** Invoked when control reports the node key expired; when set, [register]
     *  throws [KLTailscaleNodeKeyExpiredError] instead of rotating the key itself. */
    @Volatile
    public var nodeKeyRotationHandler: (() -> Unit)? = null

    // ── step 1: /key exchange ─────────────────────────────────────────────────

    /** Fetch the control server's Noise public key. Pure HTTP, no Noise yet. */
    public open fun fetchServerKey(host: String, port: Int, tls: Boolean): ByteArray {
        val scheme = if (tls) "https" else "http"
        val path = controlBasePath()
        val url = URI("$scheme://$host:$port$path/key?v=$capVer").toURL()
        // The cleartext warning is logged at most once per client.
        if (!tls && !cleartextWarningLogged) {
            cleartextWarningLogged = true
            logTs(KLLogLevel.Warning) {
                "[Tailscale] control-server uses cleartext http:// — the /key exchange can be tampered with on the network path; use https:// unless on a trusted network"
            }
        }
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
        // A connect/read timeout prevents the control-connection thread from
        // blocking forever on an unresponsive server.
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        try {
            val input = conn.errorStream ?: conn.inputStream
            return input.use { stream ->
                // Read at most MAX_KEY_RESPONSE_BYTES; anything beyond is rejected.
                val buffer = ByteArray(MAX_KEY_RESPONSE_BYTES)
                var total = 0
                while (total < MAX_KEY_RESPONSE_BYTES) {
                    val read = stream.read(buffer, total, MAX_KEY_RESPONSE_BYTES - total)
                    if (read < 0) break
                    total += read
                }
                // The buffer may be filled exactly, so one more byte is probed: an 8192-byte body
                // is accepted, and 8193 bytes are rejected.
                if (total >= MAX_KEY_RESPONSE_BYTES && stream.read() != -1) {
                    throw KLTailscaleNonRecoverableError("/key response exceeded $MAX_KEY_RESPONSE_BYTES bytes")
                }
                val body = String(buffer, 0, total, Charsets.UTF_8)
                // A parse or missing-key failure throws a non-socket error, so
                // withTransientConnectRetry does not retry it.
                val json = Gson().fromJson(body, Map::class.java) as Map<String, Any?>
                val keyStr = (json["publicKey"] as? String) ?: error("/key missing publicKey")
                KLTailscaleKey.decodePrefixedHex(keyStr) ?: error("/key publicKey not hex")
            }
        } finally {
            conn.disconnect()
        }
    }

    // ── steps 2–4: HTTP Upgrade + Noise ───────────────────────────────────────

    private fun ensureH2Session(
        transport: KLControlTransport,
        noise: KLTailscaleNoise,
    ): KLTailscaleH2 {
        h2Session?.let { return it }
        val h2 = KLTailscaleH2(KLNoiseH2Transport(noise, transport))
        h2.connect()
        h2Session = h2
        return h2
    }

    private fun drainEarlyNoise(noise: KLTailscaleNoise, transport: KLControlTransport) {
        // Early noise is awaited for at most 10 s; running out of time is not an error.
        val deadline = System.nanoTime() + 10_000_000_000L
        var earlyNoiseExtracted = false

        // Decrypt any bytes that arrived right after message 2. These may
        // include the early-noise frame; the remainder goes to
        // pendingPlaintext for the HTTP/2 framer.
        if (pendingInbound.size() > 0) {
            val encrypted = pendingInbound.toByteArray()
            pendingInbound.reset()
            val decrypted = noise.decrypt(encrypted)
            if (decrypted != null) {
                val split = splitEarlyNoise(decrypted)
                split.first?.let {
                    earlyNoise = it
                    earlyNoiseExtracted = true
                }
                if (split.second.isNotEmpty()) pendingPlaintext.write(split.second)
            }
        }

        // When the frame was already in the bytes buffered after message 2, no transport read is
        // made.
        if (earlyNoiseExtracted) return

        // Read fresh records from the transport until we find
        // the early-noise frame or run out of data.
        while (!earlyNoiseExtracted && System.nanoTime() < deadline) {
            val data = transport.read()
            if (data.isEmpty()) {
                Thread.sleep(5)
                continue
            }
            // A record that fails to decrypt ends the search; earlyNoise then stays null.
            val decrypted = noise.decrypt(data) ?: break
            val split = splitEarlyNoise(decrypted)
            split.first?.let {
                earlyNoise = it
                earlyNoiseExtracted = true
            }
            if (split.second.isNotEmpty()) pendingPlaintext.write(split.second)
        }
    }

    /** Extract the early-noise frame from [bytes]: magic `FF FF FF 'T' 'S'`,
     * a 4-byte big-endian payload length, then the payload.
     *
     * Returns a pair: the early-noise *entire* frame (magic + length +
     * payload), or null when absent or over the memory limit, and any
     * remaining bytes that should be fed to the HTTP/2 framer as pending
     * plaintext.
     */
    private fun splitEarlyNoise(bytes: ByteArray): Pair<ByteArray?, ByteArray> {
        // 9 bytes is the smallest frame: 5 magic bytes plus a 4-byte length. For example FF FF FF
        // 54 53 00 00 00 02 AA BB CC gives payloadLen 2, frameEnd 11, an 11-byte frame and one
        // remaining byte CC.
        if (bytes.size < 9) return Pair(null, bytes)
        val mag0 = bytes[0].toInt() and 0xFF
        val mag1 = bytes[1].toInt() and 0xFF
        val mag2 = bytes[2].toInt() and 0xFF
        val mag3 = bytes[3].toInt() and 0xFF
        val mag4 = bytes[4].toInt() and 0xFF
        if (mag0 != 0xFF || mag1 != 0xFF || mag2 != 0xFF || mag3 != 0x54 || mag4 != 0x53) {
            return Pair(null, bytes)
        }
        val payloadLen = (
            ((bytes[5].toInt() and 0xFF) shl 24) or
                ((bytes[6].toInt() and 0xFF) shl 16) or
                ((bytes[7].toInt() and 0xFF) shl 8) or
                (bytes[8].toInt() and 0xFF)
        )
        // A frame over the limit is not taken as early noise, and all bytes go on to the framer.
        if (payloadLen > KLTailscaleMemoryLimits.current.earlyNoiseBytes) return Pair(null, bytes)
        val frameEnd = 9 + payloadLen
        // When the payload is cut short, the partial frame is still returned whole and nothing
        // remains for the framer.
        val earlyFrame = if (frameEnd <= bytes.size) {
            bytes.copyOfRange(0, frameEnd)
        } else {
            bytes.copyOfRange(0, bytes.size)
        }
        // When frameEnd equals the size, the remainder is empty rather than a zero-length copy.
        val remaining = if (frameEnd < bytes.size) {
            bytes.copyOfRange(frameEnd, bytes.size)
        } else {
            ByteArray(0)
        }
        return Pair(earlyFrame, remaining)
    }

    // ── step 5: register ──────────────────────────────────────────────────────

    /**
     * Register this node with the control server over the established Noise
     * session, through the HTTP/2 client. The body is the RegisterRequest JSON.
     * On NodeKeyExpired: with a [nodeKeyRotationHandler] set, the handler runs
     * and [KLTailscaleNodeKeyExpiredError] is thrown; otherwise the node key
     * rotates and the register is retried with the new key.
     */
    public fun register(hostname: String): KLTailscaleRegisterResponse {
        val transport = privateTransport ?: error("call start() first")
        val noise = noise ?: error("Noise transport not established")
        val h2 = ensureH2Session(transport, noise)
        val body = registerRequestBody(hostname).toByteArray(Charsets.UTF_8)
        val nodeKeyHeader = "nodekey:${nodeKey.publicHex}"
        val headers = listOf(
            ":method" to "POST",
            ":scheme" to "https",
            ":path" to registerPath(),
            ":authority" to controlHost(),
            "content-type" to "application/json",
            "content-length" to body.size.toString(),
            "ts-lb" to nodeKeyHeader,
            "user-agent" to "KLNEKit/1",
        )
        val streamId = h2.submitPostWithHeaders(body, headers)
        // 15 s wait for the register response; no response at all counts as non-recoverable.
        val response = driveH2UntilResponse(h2, noise, transport, streamId, timeoutMillis = 15_000)
            ?: throw KLTailscaleNonRecoverableError("register: no response")
        val status = classifyTailscaleRegisterResponse(response.status, response.body)
        // On expiry, the old key is kept as pendingOldNodeKeyHex so the retried body carries it as
        // OldNodeKey.
        if (status.nodeKeyExpired) {
            val handler = nodeKeyRotationHandler
            if (handler != null) {
                handler.invoke()
                // The handler runs before the throw, and this client does not rotate the key
                // itself.
                throw KLTailscaleNodeKeyExpiredError(nodeKey.publicHex)
            }
            rotateNodeKey()
            return register(hostname)
        }
        // OldNodeKey is cleared only after a response without expiry.
        pendingOldNodeKeyHex = null
        return status
    }

    private fun registerPath(): String {
        return controlBasePath() + "/machine/register"
    }

    private fun registerRequestBody(hostname: String, hostOS: String = this.hostOS): String {
        val nodeKeyField = "nodekey:${nodeKey.publicHex}"
        val oldNodeKeyField = if (pendingOldNodeKeyHex != null) {
            "nodekey:$pendingOldNodeKeyHex"
        } else {
            "nodekey:${"0".repeat(64)}"
        }
        val hostinfo = mapOf(
            "Hostname" to hostname,
            "OS" to hostOS,
            "IPNVersion" to "KLNEKit-Kotlin-1.0",
            "BackendLogID" to "",
        )
        return Gson().toJson(
            mapOf(
                "Version" to capVer,
                "NodeKey" to nodeKeyField,
                "OldNodeKey" to oldNodeKeyField,
                "Auth" to mapOf("AuthKey" to authKey),
                "Hostinfo" to hostinfo,
                "Expiry" to "0001-01-01T00:00:00Z",
            ),
        )
    }

    private fun rotateNodeKey() {
        pendingOldNodeKeyHex = nodeKey.publicHex
        nodeKey = KLTailscaleKey.generate(KLTailscaleKeyType.Node)
    }

    var pendingOldNodeKeyHex: String? = null
        private set

    /** Adopt a node key rotated by the engine; [oldNodeKeyHex] is sent as
     *  OldNodeKey on the next registration. */
    public fun applyEngineNodeKeyRotation(newKey: KLTailscaleKeyPair, oldNodeKeyHex: String) {
        pendingOldNodeKeyHex = oldNodeKeyHex
        nodeKey = newKey
    }

    /** The RegisterRequest JSON, exposed for tests. */
    internal fun registerRequestBodyForTesting(hostname: String, hostOS: String = this.hostOS): String {
        return registerRequestBody(hostname, hostOS)
    }

    internal fun rotateNodeKeyForTesting() {
        rotateNodeKey()
    }

    public fun start(): KLTailscaleControlState {
        var opened: KLControlTransport? = null
        try {
            setState(KLTailscaleControlState.FetchingKey)
            val parsed = URI(controlUrl)
            val host = parsed.host ?: error("control URL has no host")
            val https = parsed.scheme == "https"
            val port = if (parsed.port == -1) (if (https) 443 else 80) else parsed.port
            check(port in 1..65535) { "control URL has a port outside 1-65535" }

            // ── fetch the /key with transient-error retry ──
            serverPublicKey = withTransientConnectRetry { fetchServerKey(host, port, https) }

            // ── Noise initiation message (message 1) ──
            setState(KLTailscaleControlState.Upgrading)
            val noise = KLTailscaleNoise.initiator(
                machineKey.privateRaw,
                serverPublicKey!!,
                capVer,
            )
            val message1B64 = Base64.getEncoder().encodeToString(noise.writeMessage1())

            // Use the injected transport or a fresh socket transport.
            val t = transport ?: SocketControlTransport()
            privateTransport = t
            opened = t

            // ── HTTP Upgrade, with the retry loop ──
            val path = controlBasePath() + "/ts2021"
            val upgraded = withTransientConnectRetry {
                t.upgrade(
                    host,
                    port,
                    https,
                    path,
                    "tailscale-control-protocol",
                    "X-Tailscale-Handshake",
                    message1B64,
                )
            }
            // The status line is matched by substring, so any line containing "101" is taken as
            // the switch.
            if (!upgraded.statusLine.contains("101")) {
                runCatching { t.close() }
                setState(KLTailscaleControlState.Failed)
                return state
            }

            // ── Noise transport over the same transport ──
            setState(KLTailscaleControlState.Handshaking)

            // Feed any Noise bytes that arrived in the same read as the
            // 101 response (leftover); they carry message 2.
            if (upgraded.leftover.isNotEmpty()) {
                // Leftover bytes from the 101 read may hold message 2 and transport data after it.
                feedNoise(noise, upgraded.leftover, t)
            }

            readUntilEstablished(noise, t)
            if (noise.established) {
                this.noise = noise
                protocolVersion = capVer
                // This drain runs before HandshakeComplete, so the Handshaking watchdog stays
                // armed for up to 10 s of draining.
                drainEarlyNoise(noise, t)
                setState(KLTailscaleControlState.HandshakeComplete)
            } else {
                runCatching { t.close() }
                setState(KLTailscaleControlState.Failed)
            }
        } catch (e: Exception) {
            runCatching { opened?.close() }
            setState(KLTailscaleControlState.Failed)
        }
        return state
    }

    private fun feedNoise(noise: KLTailscaleNoise, bytes: ByteArray, transport: KLControlTransport) {
        // The buffer is per thread, so partial message-2 bytes are joined only across calls made
        // on the same thread.
        pendingBuffer.get().write(bytes)
        val buffered = pendingBuffer.get().toByteArray()

        // Noise message 2 is the first 51 bytes; wait until all of them are here.
        val msg2Len = 51
        // With fewer than 51 bytes, they stay buffered for the next read.
        if (buffered.size < msg2Len) return
        // Once established, new bytes are left in the buffer and not consumed here.
        if (noise.established) return

        // Split: first 51 bytes are msg2, the rest is extra
        val record = buffered.copyOfRange(0, msg2Len)
        val extra = buffered.copyOfRange(msg2Len, buffered.size)
        pendingBuffer.get().reset()

        noise.readMessage2(record)

        // If extra Noise bytes arrived after msg2 (early transport data),
        // hold them for drainEarlyNoise.
        if (extra.isNotEmpty()) {
            // Bytes after message 2 are kept encrypted; drainEarlyNoise decrypts them as one
            // block.
            pendingInbound.write(extra)
        }
    }

    private val pendingInbound = java.io.ByteArrayOutputStream()

    /** Read until the Noise session is established. */
    private fun readUntilEstablished(noise: KLTailscaleNoise, transport: KLControlTransport) {
        // If message 2 does not complete in 10 s, the session stays unestablished and start()
        // reports Failed.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!noise.established && System.nanoTime() < deadline) {
            val data = transport.read()
            if (data.isEmpty()) { Thread.sleep(25); continue }
            feedNoise(noise, data, transport)
        }
    }

    /** Read a single Noise-transport record from [transport], decrypt it. */
    private fun readOneRecord(noise: KLTailscaleNoise, transport: KLControlTransport): ByteArray? {
        val buf = java.io.ByteArrayOutputStream()
        val deadline = System.nanoTime() + 10_000_000_000L

        while (System.nanoTime() < deadline) {
            val data = transport.read()
            if (data.isNotEmpty()) buf.write(data) else Thread.sleep(25)

            val bytes = buf.toByteArray()
            if (bytes.size >= 3) {
                // The record header is one byte, then a 2-byte big-endian length. For example 00
                // 00 20 means a 32-byte ciphertext and a 35-byte record. Any bytes after that
                // record are dropped.
                val length = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
                if (length in 16..MAX_RECORD_CIPHERTEXT &&
                    bytes.size >= length + 3
                ) {
                    return noise.decrypt(bytes.copyOfRange(0, length + 3))
                }
            }

            // Reading stops once more than 64 KiB has built up without a complete valid record.
            if (buf.size() > 65_536) break
        }
        return null
    }

    // ── map stream ────────────────────────────────────────────────────────────

    /**
     * Open the streaming `/machine/map` request and pump the control connection
     * on the calling thread until the stream or connection closes, the map
     * watchdog expires, an error occurs or [stopMapStream] is called. Each
     * decoded record goes to [onMapRecord], answers any PingRequest and is
     * folded into the netmap handed to [onNetmap]. The transport is closed on
     * return.
     */
    public fun startMapStream(
        hostname: String,
        snapshot: KLTailscaleNetmapSnapshot? = null,
    ): KLTailscaleMapStreamResult {
        // mapStreamStopped is only ever set to true, so once stopMapStream has run, every later
        // call returns Stopped at once.
        if (mapStreamStopped) return KLTailscaleMapStreamResult.Stopped
        val transport = privateTransport ?: error("call start() first")
        val noise = noise ?: error("Noise transport not established")
        val h2 = ensureH2Session(transport, noise)
        val body = mapRequestBody(hostname, stream = true).toByteArray(Charsets.UTF_8)
        val nodeKeyHeader = "nodekey:${nodeKey.publicHex}"
        val headers = listOf(
            ":method" to "POST",
            ":scheme" to "https",
            ":path" to mapPath(),
            ":authority" to controlHost(),
            "content-type" to "application/json",
            "content-length" to body.size.toString(),
            "ts-lb" to nodeKeyHeader,
            "user-agent" to "KLNEKit/1",
        )
        val streamId = h2.submitPostWithHeaders(body, headers)
        var netmap = snapshot
        var lastRecordNanos = System.nanoTime()
        h2.setMapFramer(
            streamId,
            KLTailscaleMapFramer { record: ByteArray ->
                lastRecordNanos = System.nanoTime()
                try {
                    val map = Gson().fromJson(String(record, Charsets.UTF_8), Map::class.java) as Map<String, Any?>
                    onMapRecord?.invoke(map)
                    answerPingRequest(map["PingRequest"])
                    netmap = KLTailscaleNetmap.apply(map, netmap)
                    /**
                     * Single-key records are still applied to the netmap but do not trigger
                     * onNetmap.
                     */
                    if (map.size > 1) {
                        onNetmap?.invoke(netmap!!)
                    }
                } catch (e: Exception) {
                    // A record that cannot be decoded is skipped.
                }
            },
        )
        // This is set before the first read so that stopMapStream from another thread closes the
        // transport and unblocks it.
        mapStreamThread = Thread.currentThread()
        // Plaintext left from the upgrade is fed first, since those bytes arrived before anything
        // read below.
        if (pendingPlaintext.size() > 0) {
            val pending = pendingPlaintext.toByteArray()
            pendingPlaintext.reset()
            try {
                h2.feed(pending)
            } catch (e: Exception) {
                if (mapStreamStopped) return finishMapStream(transport, KLTailscaleMapStreamResult.Stopped)
                setState(KLTailscaleControlState.Failed)
                return finishMapStream(transport, KLTailscaleMapStreamResult.Failed)
            }
        }
        while (!mapStreamStopped) {
            if (h2.isConnectionClosed() || h2.isStreamClosed(streamId) || transport.isClosed) {
                return finishMapStream(transport, KLTailscaleMapStreamResult.Closed)
            }
            if (System.nanoTime() - lastRecordNanos >= mapWatchdogTimeoutNanos) {
                setState(KLTailscaleControlState.Failed)
                return finishMapStream(transport, KLTailscaleMapStreamResult.WatchdogExpired)
            }
            val data = try {
                transport.read()
            } catch (e: Exception) {
                // After a stop, a failed read is expected from the close in stopMapStream and is
                // reported as Stopped, not Failed.
                if (mapStreamStopped) return finishMapStream(transport, KLTailscaleMapStreamResult.Stopped)
                setState(KLTailscaleControlState.Failed)
                return finishMapStream(transport, KLTailscaleMapStreamResult.Failed)
            }
            if (data.isEmpty()) {
                if (transport.isClosed) {
                    return finishMapStream(transport, KLTailscaleMapStreamResult.Closed)
                }
                try {
                    Thread.sleep(5)
                } catch (e: InterruptedException) {
                    if (mapStreamStopped) return finishMapStream(transport, KLTailscaleMapStreamResult.Stopped)
                    setState(KLTailscaleControlState.Failed)
                    return finishMapStream(transport, KLTailscaleMapStreamResult.Failed)
                }
                continue
            }
            val decrypted = noise.decrypt(data)
            if (decrypted != null && decrypted.isNotEmpty()) {
                try {
                    h2.feed(decrypted)
                } catch (e: Exception) {
                    if (mapStreamStopped) return finishMapStream(transport, KLTailscaleMapStreamResult.Stopped)
                    setState(KLTailscaleControlState.Failed)
                    return finishMapStream(transport, KLTailscaleMapStreamResult.Failed)
                }
                continue
            }
            // An empty decrypt falls through and the loop reads again; only a null decrypt fails
            // the stream.
            if (decrypted == null) {
                setState(KLTailscaleControlState.Failed)
                return finishMapStream(transport, KLTailscaleMapStreamResult.Failed)
            }
        }
        return finishMapStream(transport, KLTailscaleMapStreamResult.Stopped)
    }

    /** Stop the map stream: the loop exits as Stopped, the connect watchdog is
     *  disarmed, and from another thread the transport is closed so a blocked
     *  read unwinds. */
    public fun stopMapStream() {
        mapStreamStopped = true
        cancelConnectWatchdog()
        // On the map-stream thread itself, finishMapStream closes the transport on exit.
        if (Thread.currentThread() != mapStreamThread) {
            runCatching { privateTransport?.close() }
        }
    }

    /** Answer a control PingRequest by sending a HEAD request to its http(s)
     *  URL on a background thread. */
    private fun answerPingRequest(request: Any?) {
        val url = (request as? Map<*, *>)?.get("URL") as? String
        if (url.isNullOrEmpty()) return
        val trimmed = url.trim()
        // Only http and https URLs are answered; other schemes are ignored silently.
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) {
            return
        }
        val thread = Thread {
            try {
                val conn = URI(trimmed).toURL().openConnection() as HttpURLConnection
                conn.requestMethod = "HEAD"
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                // Redirects are not followed, so the HEAD reaches only the given URL.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                try {
                    conn.inputStream.use { }
                    logTs(KLLogLevel.Warning) {
                        "[Tailscale] answered PingRequest HEAD ${conn.responseCode} for $trimmed"
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                logTs(KLLogLevel.Warning) { "[Tailscale] PingRequest HEAD to $trimmed failed: ${e.message}" }
            }
        }
        thread.isDaemon = true
        thread.name = "KL.Tailscale.PingRequest"
        thread.start()
    }

    @Volatile
    private var cleartextWarningLogged: Boolean = false

    // ── HTTP/2 POST over Noise ────────────────────────────────────────────────
    /**
     * Drive the HTTP/2 session until we get a response for [streamId].
     */
    private fun driveH2UntilResponse(
        h2: KLTailscaleH2,
        noise: KLTailscaleNoise,
        transport: KLControlTransport,
        streamId: Int,
        timeoutMillis: Long,
    ): KLTailscaleH2Response? {
        // Milliseconds to nanoseconds: 15_000 ms gives a deadline 15_000_000_000 ns ahead.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        // First, feed any pending plaintext (bytes that arrived in the
        // same read as the upgrade but weren't consumed by the framer).
        if (pendingPlaintext.size() > 0) {
            val pending = pendingPlaintext.toByteArray()
            pendingPlaintext.reset()
            h2.feed(pending)
            h2.pollResponse(streamId)?.let { return it }
        }
        while (System.nanoTime() < deadline && !h2.isConnectionClosed() && !transport.isClosed) {
            val data = transport.read()
            if (data.isEmpty()) {
                Thread.sleep(5)
            } else {
                // A decrypt failure stops driving, but a last poll still returns any response
                // already complete.
                val decrypted = noise.decrypt(data) ?: break
                if (decrypted.isNotEmpty()) {
                    h2.feed(decrypted)
                }
            }
            h2.pollResponse(streamId)?.let { return it }
        }
        return h2.pollResponse(streamId)
    }

    // ── map request body ───────────────────────────────────────────────────────

    private fun mapPath(): String {
        return controlBasePath() + "/machine/map"
    }

    private fun mapRequestBody(hostname: String, stream: Boolean = true): String {
        val hostinfo = mutableMapOf<String, Any?>(
            "Hostname" to hostname,
            "OS" to hostOS,
            "IPNVersion" to "KLNEKit-Kotlin-1.0",
            "BackendLogID" to "",
        )
        // NetInfo is sent only once a preferred region is known, and measurements are merged after
        // PreferredDERP, so a PreferredDERP entry in them wins.
        if (preferredDERPRegion > 0) {
            val netInfo = mutableMapOf<String, Any?>("PreferredDERP" to preferredDERPRegion)
            netInfoMeasurements?.let { netInfo.putAll(it) }
            hostinfo["NetInfo"] = netInfo
        }
        val body = mapOf<String, Any?>(
            "Version" to capVer,
            "Compress" to "",
            "KeepAlive" to true,
            "NodeKey" to "nodekey:${nodeKey.publicHex}",
            "DiscoKey" to "discokey:${discoKey.publicHex}",
            "Endpoints" to reportedEndpoints,
            "Stream" to stream,
            "OmitPeers" to !stream,
            "ReadOnly" to false,
            "Hostinfo" to hostinfo,
        )
        return Gson().toJson(body)
    }

    private fun materialNetInfoSignature(): String? {
        val meas = netInfoMeasurements ?: return null
        // Signature over the measured flags and the set of DERP latency legs,
        // rather than the whole measurement map.
        val material = listOf("MappingVariesByDestIP", "OSHasIPv6", "WorkingIPv6", "WorkingUDP")
            .mapNotNullTo(mutableListOf()) { key ->
                (meas[key] as? Boolean)?.let { value -> "$key=${if (value) 1 else 0}" }
            }
        val legs = (meas["DERPLatency"] as? Map<*, *>)?.keys
            ?.map { it.toString() }
            ?.sorted()
            .orEmpty()
        if (legs.isNotEmpty()) material += "legs=${legs.joinToString(",")}"
        // With no usable flags or legs, the result is null, the same as having no measurements.
        return material.takeIf { it.isNotEmpty() }?.joinToString(";")
    }

    /** Record a new preferred DERP region and endpoints. A region of 0 or less
     *  and a null endpoint list keep the current values. When the region, the
     *  endpoints or the measured NetInfo signature changed and the handshake is
     *  complete, a non-streaming map update (Stream=false, OmitPeers=true,
     *  ReadOnly=false) is sent; failures there are ignored. */
    public fun updateNetInfo(
        preferredDERPRegion: Int,
        reportedEndpoints: List<String>?,
        hostname: String,
    ) {
        // A region of 0 or less keeps the current one and is never stored.
        val nextDERP = if (preferredDERPRegion > 0) preferredDERPRegion else this.preferredDERPRegion
        val nextSignature = materialNetInfoSignature()
        val changed = nextDERP != this.preferredDERPRegion ||
            (reportedEndpoints != null && reportedEndpoints != this.reportedEndpoints) ||
            nextSignature != reportedNetInfoSignature
        if (!changed) return
        this.preferredDERPRegion = nextDERP
        if (reportedEndpoints != null) this.reportedEndpoints = reportedEndpoints
        // The new values are recorded even when no update is sent because the handshake is not
        // complete.
        reportedNetInfoSignature = nextSignature
        if (state == KLTailscaleControlState.HandshakeComplete) {
            try {
                submitMapUpdate(hostname)
            } catch (e: Throwable) {
                // Non-fatal; control keeps the previous NetInfo base until another
                // material change or reconnect succeeds.
            }
        }
    }

    @Volatile
    private var reportedNetInfoSignature: String? = null

    private fun controlBasePath(): String {
        val parsed = URI(controlUrl)
        val path = parsed.rawPath ?: ""
        // A trailing slash is dropped so paths join cleanly: rawPath "/base/" gives "/base" and
        // "/base/key"; an empty path gives "/key".
        return if (path.endsWith("/")) path.dropLast(1) else path
    }

    /** The `:authority` value for control requests: the host plus the explicit
     *  port, or the scheme's default port when none is given. */
    private fun controlHost(): String {
        val parsed = URI(controlUrl)
        // When the URL has no host, "control" stands in for the authority.
        val host = parsed.host ?: "control"
        val port = if (parsed.port > 0) parsed.port else (if (parsed.scheme == "https") 443 else 80)
        return "$host:$port"
    }

    private fun cancelConnectWatchdog() {
        connectWatchdogToken.incrementAndGet()
    }

    /** Arm (or re-arm) the connect-phase watchdog for [phase]. Fires only if the
     *  same phase is still active when its window lapses, then closes the
     *  control transport, sets Failed and logs a warning. */
    private fun resetConnectWatchdog(phase: KLTailscaleControlState) {
        val seconds = connectWatchdogSecondsNanos
        if (seconds <= 0L) return
        connectWatchdogPhase = phase
        val token = connectWatchdogToken.incrementAndGet()
        val thread = Thread({
            var windowNanos = seconds
            try {
                // The nanosecond window is split for Thread.sleep, for example 20_000_000_000
                // becomes 20_000 ms and 0 ns.
                Thread.sleep(windowNanos / 1_000_000L, (windowNanos % 1_000_000L).toInt())
            } catch (e: InterruptedException) {
                return@Thread
            }
            // Both checks are needed: the token catches a cancel or a re-arm of the same phase,
            // and the state check catches any later phase change.
            if (connectWatchdogToken.get() != token) return@Thread
            if (state != phase) return@Thread
            // A window changed while this thread slept only alters the duration in the log text;
            // the sleep has already run with the old value.
            val liveWindow = connectWatchdogSecondsNanos
            if (liveWindow > 0L) windowNanos = liveWindow
            val t = privateTransport
            runCatching { t?.close() }
            // The state is checked again after the close, because closing can make the connecting
            // thread reach Failed itself; setState ignores a repeat of the same state.
            if (state == phase) {
                setState(KLTailscaleControlState.Failed)
                logTs(KLLogLevel.Warning) {
                    "Tailscale control connect stalled in ${phase.name} for ${windowNanos / 1e9}s"
                }
            }
        }, "KL.Tailscale.ConnectWatchdog")
        thread.isDaemon = true
        thread.start()
    }

    private fun setState(newState: KLTailscaleControlState) {
        val previous = state
        // Re-entering the current state is a no-op, so it neither re-arms nor cancels the
        // watchdog.
        if (newState == previous) return
        state = newState
        logTs(KLLogLevel.Developer) {
            "Tailscale control phase ${previous.name} -> ${newState.name} (control=$controlUrl)"
        }
        when (newState) {
            KLTailscaleControlState.Idle,
            KLTailscaleControlState.HandshakeComplete,
            KLTailscaleControlState.Failed,
            -> cancelConnectWatchdog()
            KLTailscaleControlState.FetchingKey,
            KLTailscaleControlState.Upgrading,
            KLTailscaleControlState.Handshaking,
            -> resetConnectWatchdog(newState)
        }
    }

    /** Run [action] with transient-address retry: up to 2 retries with 250 ms
     *  sleeps on EADDRNOTAVAIL and similar network errors. */
    private fun <T> withTransientConnectRetry(action: () -> T): T {
        var lastError: Throwable? = null
        // Attempts 0..2 give three tries with at most two 250 ms sleeps, adding up to 500 ms.
        for (attempt in 0..MAX_TRANSIENT_CONNECT_RETRIES) {
            try {
                return action()
            } catch (e: Throwable) {
                if (!isTransientAddressError(e)) throw e
                lastError = e
                if (attempt < MAX_TRANSIENT_CONNECT_RETRIES) {
                    try {
                        Thread.sleep(TRANSIENT_CONNECT_RETRY_DELAY_MS)
                    } catch (ie: InterruptedException) {
                        // Interrupted during backoff: keep the interrupt flag and stop retrying.
                        Thread.currentThread().interrupt()
                        throw ie
                    }
                }
            }
        }
        throw lastError ?: IOException("transient connect retry exhausted")
    }

    /** True when [error] or one of its first causes is a socket-level failure or
     *  carries a typical "address/network unavailable" message. */
    private fun isTransientAddressError(error: Throwable): Boolean {
        var current: Throwable? = error
        var depth = 0
        // At most five levels of the cause chain are examined.
        while (depth < 5 && current != null) {
            // ConnectException and NoRouteToHostException are SocketException subclasses, so any
            // SocketException, including a reset, counts as transient.
            if (current is ConnectException || current is SocketException || current is NoRouteToHostException) {
                return true
            }
            val message = current.message?.lowercase(Locale.ROOT) ?: ""
            if (message.contains("eaddrnotavail") ||
                message.contains("enetdown") ||
                message.contains("enetunreach") ||
                message.contains("ehostunreach") ||
                message.contains("network is unreachable") ||
                message.contains("can't assign requested address")
            ) {
                return true
            }
            current = current.cause
            depth++
        }
        return false
    }

    /** Logs [message] at [level] when file logging admits that level; failures while logging are ignored. */
    private fun logTs(level: KLLogLevel, message: () -> String) {
        runCatching {
            val manager = KLLogManager
            // A message is logged only when its level's priority is at or below the file log
            // level's priority and logging sections are not None.
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller(message, level)
            }
        }
    }

    public companion object {
        private const val MAX_KEY_RESPONSE_BYTES: Int = 8192
        private const val MAX_RECORD_CIPHERTEXT: Int = 4093
        public const val MAX_TRANSIENT_CONNECT_RETRIES: Int = 2
        public const val TRANSIENT_CONNECT_RETRY_DELAY_MS: Long = 250L
    }
}

fun classifyTailscaleRegisterResponse(status: String, body: ByteArray): KLTailscaleRegisterResponse {
    val text = body.toString(Charsets.UTF_8)
    val code = status.toIntOrNull()
    if (code != 200) {
        val message = buildString {
            append("registration HTTP ")
            append(status.ifEmpty { "unknown" })
            append(": ")
            append(text.ifEmpty { "empty response" }.take(200))
        }
        throw KLTailscaleRegistrationError(
            controlCode = 31,
            recoverable = code != null && code >= 500,
            message = message
        )
    }
    val decoded = try {
        Gson().fromJson(text, Map::class.java) as? Map<*, *>
    } catch (_: RuntimeException) {
        null
    } ?: throw KLTailscaleRegistrationError(
        controlCode = 32,
        recoverable = false,
        message = "RegisterResponse JSON is invalid"
    )
    val response = KLTailscaleRegisterResponse(
        machineAuthorized = decoded["MachineAuthorized"] as? Boolean ?: false,
        authURL = decoded["AuthURL"] as? String ?: "",
        error = decoded["Error"] as? String ?: "",
        nodeKeyExpired = decoded["NodeKeyExpired"] as? Boolean ?: false
    )
    if (response.error.isNotEmpty()) {
        throw KLTailscaleRegistrationError(
            controlCode = 33,
            recoverable = false,
            message = "registration rejected: ${response.error}"
        )
    }
    if (response.nodeKeyExpired) {
        return response
    }
    if (response.authURL.isNotEmpty()) {
        throw KLTailscaleRegistrationError(
            controlCode = 35,
            recoverable = false,
            message = "interactive login required; configure an auth key"
        )
    }
    if (!response.machineAuthorized) {
        throw KLTailscaleRegistrationError(
            controlCode = 36,
            recoverable = false,
            message = "registration was not authorized"
        )
    }
    return response
}
