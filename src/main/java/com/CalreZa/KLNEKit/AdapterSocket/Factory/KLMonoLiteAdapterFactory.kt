/*
 * Validates monolite policy settings and turns them into a factory that hands out Shadowsocks 2022
 * TCP sockets and a UDP relay. Configuration enters through the companion's create. It resolves
 * the method from the PSKs with methodFor, checks the ASCII envelope and hopping options with
 * checkTransportOptions, and optionally builds the envelope; any refusal is logged and yields
 * null. An instance builds a new socket per request and keeps one lazily built UDP relay in
 * udpRelay, guarded by the instance monitor. That relay is cleared when it disconnects, when the
 * server address changes, or on teardown. After teardown, only failing UDP adapters are handed
 * out.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSS2022AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022ASCIIEnvelope
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022KeySet
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Method
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopping
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.Base64
import java.util.Locale

/**
 * The monolite transport: Shadowsocks 2022 with identity headers (server-psk plus user-psk),
 * an optional ASCII envelope on the first request, and UDP relayed through
 * [KLSS2022UDPAdapter] with optional port hopping. It opts out of raw generic mux and of the
 * connection pool.
 */
class KLMonoLiteAdapterFactory private constructor(
    serverHost: String?,
    override var serverPort: Int?,
    private val method: String,
    private val password: String,
    private val identityContext: String,
    private val sessionContext: String,
    private val udpPort: Int,
    private val asciiEnvelope: KLSS2022ASCIIEnvelope?,
    private val hopping: KLSS2022UDPHopping?,
) : KLAdapterFactory(serverHost) {
    /**
     * Always false, so the factory is never offered for raw generic mux; the reason string below
     * explains why.
     */
    override val supportsRawGenericMux: Boolean
        get() = false

    override val rawGenericMuxOptOutReason: String
        get() =
            "a Papaya node takes one Shadowsocks 2022 stream per connection"

    override val udpChainingSupported: Boolean
        get() = true

    override val udpRelayNeedsUpstreamUDP: Boolean
        get() = true

    /**
     * The one relay owned by this factory. It is read and written only inside synchronized(this)
     * blocks.
     */
    private var udpRelay: KLBaseUDPAdapter? = null
    /**
     * Set once by teardown and never cleared, so a torn-down factory cannot rebuild a relay.
     */
    private var udpRetired = false

    init {
        // Connection pooling is turned off, so each caller gets a new socket from
        // getAdapterSocket.
        usesConnectionPool = false
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        // A missing host becomes an empty string and a missing port becomes -1; the socket is
        // still built in both cases.
        val socket = KLSS2022AdapterSocket(
            serverHost ?: "",
            serverPort ?: -1,
            method,
            password,
            identityContext,
            sessionContext,
        )
        // Every socket from this factory shares the same envelope instance, which is null when
        // ASCII first requests are disabled.
        socket.asciiEnvelope = asciiEnvelope
        socket.name = name
        return socket
    }

    override fun getAdapterSocketAsync(
        block: (adapter: KLAdapterSocket) -> Unit,
    ) {
        super.getAdapterSocketAsync(block)
    }

    /** The shared UDP relay, built lazily and rebuilt once terminated; a torn-down factory hands out a failing adapter. */
    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        return synchronized(this) {
            // Because synchronized is inline, this return leaves getUDPAdapter directly. A new
            // failing adapter is returned on each call.
            if (udpRetired) return KLFailUDPAdapter(name)
            val current = udpRelay
            // A live relay is reused. A terminated relay falls through and is replaced, even if
            // its disconnect callback has not cleared it yet.
            if (current != null && !current.isTerminated) return current
            // The owned relay runs over underlyingFactory. Chained relays from
            // newUDPAdapterThroughUpstream are not stored, so they are never reused.
            buildUDPAdapter(underlyingFactory).also { udpRelay = it }
        }
    }

    /** UDP chaining: a relay built over the preceding factory instead of the underlying one. */
    override fun newUDPAdapterThroughUpstream(
        factory: KLAdapterFactory,
        delegate: KLUDPAdapterFactoryDelegate,
    ): KLBaseUDPAdapter = buildUDPAdapter(factory)

    /**
     * Used by both the owned relay and the chained relays. These are named with endpointName,
     * whereas TCP sockets get name.
     */
    private fun buildUDPAdapter(factory: KLAdapterFactory?): KLBaseUDPAdapter =
        KLSS2022UDPAdapter(
            serverHost ?: "",
            udpPort,
            method,
            password,
            factory,
            identityContext,
            sessionContext,
            hopping,
        ).also { it.name = endpointName }

    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        synchronized(this) {
            // An identity check, so a late disconnect from an already replaced relay does not
            // clear the newer one.
            if (adapter === udpRelay) udpRelay = null
        }
        super.didDisconnect(adapter)
    }

    /** A changed server address drops the current UDP relay so the next one is built for the new address. */
    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // The relay is detached under the lock but disconnected outside it. When its disconnect
        // reaches didDisconnect, udpRelay is already null, so nothing else is cleared.
        val old = synchronized(this) {
            val current = udpRelay
            udpRelay = null
            current
        }
        // With no relay built yet there is nothing to rebuild, so nothing is logged.
        if (old == null) return
        val manager = KLLogManager
        val level = KLLogLevel.Info
        // The message lambda runs only when Info passes the file log level and logging is not
        // fully off.
        if (level.priority <= manager.fileLogLevel.priority &&
            manager.logSection != KLLogSection.None.mask
        ) {
            manager.logFromCaller(
                { "Policy $name: the server moved; its UDP relay is rebuilt for the new address" },
                level,
            )
        }
        old.disconnect()
    }

    override fun teardown() {
        val old = synchronized(this) {
            // A repeat teardown returns from teardown here without disconnecting anything or
            // calling super a second time.
            if (udpRetired) return
            udpRetired = true
            val current = udpRelay
            udpRelay = null
            current
        }
        // The disconnect happens outside the monitor, and super.teardown runs only on the first
        // call.
        old?.disconnect()
        super.teardown()
    }

    companion object {
        /**
         * Used when monoIdentityContext or monoSessionContext is empty.
         */
        const val DEFAULT_IDENTITY_CONTEXT = "papaya v1 identity subkey"
        const val DEFAULT_SESSION_CONTEXT = "papaya v1 session subkey"

        /**
         * Holds either a method name with a null refusal, or a null method with the reason it was
         * refused.
         */
        class Method(
            val method: String?,
            val refusal: String?,
        )

        /** Decodes a `hex:`-prefixed 128-digit alphabet or accepts a literal 64-character one; null otherwise. */
        fun asciiAlphabetFromConfigValue(value: String): String? {
            /**
             * The prefix check ignores case. A hex value that is not exactly 128 digits falls
             * through to the null at the end.
             */
            if (value.lowercase(Locale.ROOT).startsWith("hex:")) {
                val hex = value.substring(4)
                if (hex.length == 128) {
                    val builder = StringBuilder(64)
                    for (index in 0 until 128 step 2) {
                        // Each pair of hex digits becomes one character code from 0 to 255; for
                        // example, "41" gives 'A'. Any non-hex pair makes the whole value null.
                        val code = hex.substring(index, index + 2).toIntOrNull(16) ?: return null
                        builder.append(code.toChar())
                    }
                    return builder.toString()
                }
            } else if (value.length == 64) {
                return value
            }
            return null
        }

        /** Quotes [alphabet] for the config, or hex-encodes it when it contains a quote or a backslash. */
        fun configValueForASCIIAlphabet(alphabet: String): String {
            // Quotes and backslashes would break the quoted form, so the alphabet is written as
            // two hex digits per character code, masked to the low byte; for example, '"' becomes
            // "22".
            if (alphabet.any { it == '"' || it == '\'' || it == '\\' }) {
                return "hex:" + alphabet.map { String.format("%02x", it.code and 0xff) }.joinToString("")
            }
            return "\"$alphabet\""
        }

        /** Builds a monolite factory, or logs the refusal and returns null. */
        fun create(
            host: String,
            serverPort: Int,
            udpPort: Int,
            methodName: String?,
            serverPSK: String,
            userPSK: String,
            options: KLPolicyTransferOptions,
        ): KLMonoLiteAdapterFactory? {
            val policy = methodFor(methodName, serverPSK, userPSK, options)
            val method = policy.method
            // A udpPort of 0 falls back to the TCP port; for example, 0 with server port 8388
            // gives 8388.
            val effectiveUDPPort = if (udpPort > 0) udpPort else serverPort
            val refusal = policy.refusal
                ?: if (udpPort !in 0..65535) "udp-port is outside 1-65535" else null
            // Transport options are checked only when nothing has been refused yet, so at most one
            // refusal is reported.
            val (transportProblem, hopping) = if (refusal != null) {
                Pair(null, null)
            } else {
                checkTransportOptions(options, effectiveUDPPort)
            }
            val finalRefusal = refusal ?: transportProblem
            // The fallback text covers a null method that comes with no refusal.
            if (method == null || finalRefusal != null) {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller(
                        { "monolite policy refused: ${finalRefusal ?: "invalid configuration"}" },
                        level,
                    )
                }
                return null
            }
            // An unset monoASCIIFirstRequest counts as true, so the envelope is built by default.
            val envelope = if (options.monoASCIIFirstRequest ?: true) {
                // The key set's first key seeds the envelope. An empty array is passed when the
                // set is null or has no keys.
                val keySet = KLSS2022KeySet.keySetWithPassword(
                    "$serverPSK:$userPSK",
                    KLSS2022Method.methodWithName(method),
                )
                val (paddingMin, paddingMax) = paddingRange(options)
                var envelopeRefusal: String? = null
                KLSS2022ASCIIEnvelope.create(
                    options.monoASCIIAlphabet,
                    paddingMin,
                    paddingMax,
                    keySet?.keys?.firstOrNull() ?: ByteArray(0),
                ) { envelopeRefusal = it }
                    ?: run {
                        val manager = KLLogManager
                        val level = KLLogLevel.Warning
                        if (level.priority <= manager.fileLogLevel.priority &&
                            manager.logSection != KLLogSection.None.mask
                        ) {
                            manager.logFromCaller(
                                { "monolite policy refused: ${envelopeRefusal ?: "invalid ASCII envelope"}" },
                                level,
                            )
                        }
                        return null
                    }
            } else {
                null
            }
            return KLMonoLiteAdapterFactory(
                host,
                serverPort,
                method,
                "$serverPSK:$userPSK",
                options.monoIdentityContext.ifEmpty { DEFAULT_IDENTITY_CONTEXT },
                options.monoSessionContext.ifEmpty { DEFAULT_SESSION_CONTEXT },
                effectiveUDPPort,
                envelope,
                hopping,
            )
        }

        /** The problem with the ASCII envelope or UDP hopping options, or null if they validate.
         *  A configured `monoUDPPort` takes precedence over [udpPort]. */
        fun problemWithTransportOptions(
            options: KLPolicyTransferOptions,
            udpPort: Int,
        ): String? {
            // Unlike create, this takes the port from options.monoUDPPort when that is positive
            // and uses the argument only otherwise.
            val effectiveUDPPort = if (options.monoUDPPort > 0) options.monoUDPPort else udpPort
            return checkTransportOptions(options, effectiveUDPPort).first
        }

        private fun decode(encoded: String, urlSafe: Boolean): ByteArray? {
            return try {
                (if (urlSafe) Base64.getUrlDecoder() else Base64.getDecoder()).decode(encoded)
            } catch (_: IllegalArgumentException) {
                // Malformed base64 yields null instead of throwing, so methodFor can try the other
                // alphabet.
                null
            }
        }

        /** Without an explicit method, the server PSK's decoded length picks aes-128-gcm (16 bytes)
         *  or aes-256-gcm (32 bytes). The method must support identity headers, and both PSKs must
         *  form a two-key set. */
        fun methodFor(
            methodName: String?,
            serverPSK: String?,
            userPSK: String?,
            options: KLPolicyTransferOptions,
        ): Method {
            // Both PSKs must be non-empty before any decoding is tried.
            if (serverPSK.isNullOrEmpty() || userPSK.isNullOrEmpty()) {
                return refuse("monolite needs server-psk and user-psk")
            }
            // An explicit name skips the length inference below and is only lowercased.
            var method = (methodName ?: "").lowercase(Locale.ROOT)
            if (method.isEmpty()) {
                // Standard base64 is tried first and is kept only when it decodes to 16 or 32
                // bytes. Otherwise the URL-safe result of any size is used, and the size check
                // below refuses wrong sizes.
                val key = decode(serverPSK, false) ?.takeIf { it.size == 16 || it.size == 32 }
                    ?: decode(serverPSK, true)
                method = when (key?.size) {
                    16 -> "2022-blake3-aes-128-gcm"
                    32 -> "2022-blake3-aes-256-gcm"
                    else -> return refuse(
                        "monolite's server-psk must be base64 of 16 bytes (aes-128-gcm) " +
                            "or 32 bytes (aes-256-gcm)",
                    )
                }
            }
            val selectedMethod = KLSS2022Method.methodWithName(method)
            // Only methods reporting identity-header support are allowed, whether they were named
            // explicitly or inferred.
            if (selectedMethod == null || !selectedMethod.supportsIdentityHeaders) {
                return refuse("monolite needs 2022-blake3-aes-128-gcm or 2022-blake3-aes-256-gcm")
            }
            val keySet = KLSS2022KeySet.keySetWithPassword(
                "$serverPSK:$userPSK",
                selectedMethod,
                options.monoIdentityContext,
                options.monoSessionContext,
            )
            // Exactly two keys are required, one per PSK. A null set or any other count is refused
            // with the method's key length in the message.
            if (keySet?.keys?.size != 2) {
                return refuse(
                    "monolite's server-psk and user-psk must each be base64 of " +
                        "${selectedMethod.keyLength} bytes for ${selectedMethod.name}",
                )
            }
            return Method(selectedMethod.name, null)
        }

        /** Validates the ASCII envelope options first, then resolves UDP hopping;
         *  returns the first problem found and the hopping policy. */
        private fun checkTransportOptions(
            options: KLPolicyTransferOptions,
            udpPort: Int,
        ): Pair<String?, KLSS2022UDPHopping?> {
            val (paddingMin, paddingMax) = paddingRange(options)
            // Envelope problems are returned first, and hopping is not evaluated when one is
            // found.
            KLSS2022ASCIIEnvelope.problemWith(
                options.monoASCIIAlphabet,
                paddingMin,
                paddingMax,
            )?.let { return Pair(it, null) }
            var hopProblem: String? = null
            // Any hopping error arrives through the callback, so a problem and a hopping object
            // can be returned together.
            val hopping = hoppingFor(options, udpPort) { hopProblem = it }
            return Pair(hopProblem, hopping)
        }

        private fun paddingRange(options: KLPolicyTransferOptions): Pair<Int, Int> {
            val min = options.monoASCIIPaddingMin ?: 0
            // An unset maximum is at least 256 and never below the minimum; for example, a minimum
            // of 300 gives 300..300, and nothing set gives 0..256.
            val max = options.monoASCIIPaddingMax ?: maxOf(256, min)
            return Pair(min, max)
        }

        /** Hopping is built even without hop ports (so its options still validate), but only returned when some are configured. */
        private fun hoppingFor(
            options: KLPolicyTransferOptions,
            udpPort: Int,
            onError: (String) -> Unit,
        ): KLSS2022UDPHopping? {
            val maxInterval = options.monoUDPHopIntervalMax ?: 45.0
            // An unset minimum is 15 seconds, capped at the maximum; for example, a maximum of 10
            // gives 10..10.
            val minInterval = options.monoUDPHopIntervalMin ?: minOf(15.0, maxInterval)
            val grace = options.monoUDPHopGrace ?: 5.0
            val rawPorts = mutableListOf<IntRange>()
            // A range is added only when udpPort is positive and monoUDPPortLast is above it; for
            // example, 8000 and 8010 add 8001..8010.
            if (options.monoUDPPortLast > udpPort && udpPort > 0) {
                rawPorts.add(udpPort + 1..options.monoUDPPortLast)
            }
            options.monoUDPHopPorts?.let { rawPorts.addAll(it) }
            // A placeholder single port exists only so that create can validate the intervals. At
            // 65535 it wraps to port 1 so the range stays within valid ports.
            val hopPorts = rawPorts.ifEmpty {
                when {
                    udpPort == 65535 -> listOf(1..1)
                    else -> (udpPort + 1).let { listOf(it..it) }
                }
            }
            return KLSS2022UDPHopping.create(
                udpPort,
                hopPorts,
                minInterval,
                maxInterval,
                grace,
                onError,
            ).takeIf { rawPorts.isNotEmpty() }
        }

        /**
         * Builds the refusing form of Method, with a null method.
         */
        private fun refuse(refusal: String): Method {
            return Method(null, refusal)
        }
    }
}
