/*
 * Builds adapter factories for a policy that runs shadowsocks-2022 sessions inside a mono HTTP
 * socket. The companion's configuration checks the method, both PSKs and the transfer options, and
 * returns either a KLMonoConfig or a refusal message. create logs any refusal and returns null;
 * otherwise it builds the factory around that config. Each getAdapterSocket call returns a new
 * KLSS2022AdapterSocket whose transport wrapper makes a KLMonoHTTPSocket. The UDP relay is one
 * shared instance guarded by synchronized(this): didDisconnect and serverAddressDidChange clear
 * it, and teardown retires the factory so later requests get a KLFailUDPAdapter.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSS2022AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022KeySet
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Method
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLMonoConfig
import com.CalreZa.KLNEKit.Network.KLMonoDownloadMode
import com.CalreZa.KLNEKit.Network.KLMonoHTTPSocket
import com.CalreZa.KLNEKit.Network.KLMonoKeys
import com.CalreZa.KLNEKit.Utils.KLSerialQueue

/**
 * The `mono` policy: shadowsocks-2022 sessions whose transport is wrapped in mono's HTTP socket.
 * UDP is relayed through a lazily built KLMonoUDPAdapter, available only when both PSKs are
 * 16 bytes long.
 */
class KLMonoAdapterFactory private constructor(
    serverHost: String,
    serverPort: Int?,
    private val method: String,
    private val password: String,
    private val identityContext: String?,
    private val sessionContext: String?,
    private val config: KLMonoConfig
) : KLAdapterFactory(serverHost) {

    override var serverPort: Int? = serverPort

    override val supportsRawGenericMux: Boolean = false
    override val rawGenericMuxOptOutReason: String?
        get() = "mono carries one HTTP session per connection and pools its own connections"

    override val udpChainingSupported: Boolean = true
    override val udpRelayNeedsUpstreamUDP: Boolean = false

    // UDP is only offered when both the server PSK and the user PSK are 16 bytes.
    private val udpUsable = config.keys?.serverPSK?.size == 16 &&
            config.keys?.userPSK?.size == 16
    /**
     * udpUsable is computed once at construction, so later changes to config.keys do not change
     * this answer.
     */
    override val protocolUDPAvailable: Boolean get() = udpUsable

    // The one relay this factory lends, created lazily and shared while alive.
    private var udpRelay: KLBaseUDPAdapter? = null
    /**
     * Set only by teardown and never cleared again, so after teardown getUDPAdapter returns only
     * KLFailUDPAdapter instances.
     */
    private var udpRetired = false

    init {
        // The factory's own pool is turned off, so each TCP request goes through getAdapterSocket
        // and gets a fresh socket.
        usesConnectionPool = false
        if (!udpUsable) {
            val level = KLLogLevel.Info
            // The message is logged only when Info passes the file log level and some log section
            // is enabled. The lambda means the string is built only in that case.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "mono policy to ${KLLogManager.boundedString(serverHost, 253)}: its PSKs are not 16 bytes; Mango carries no UDP for it"
                }, level)
            }
        }
    }

    /**
     * Returns null when the PSKs are not usable or KLMonoUDPAdapter.create fails. With no base
     * factory the path counts as usable; otherwise it follows the base's effectiveUDPAvailable.
     * Each call makes its own serial queue.
     */
    private fun buildUDPAdapter(baseFactory: KLAdapterFactory?, delegate: KLUDPAdapterFactoryDelegate?): KLBaseUDPAdapter? {
        if (!udpUsable) return null
        val baseIsUsable = baseFactory == null || baseFactory.effectiveUDPAvailable
        val queue = KLSerialQueue("KLAP.Mono.UDP.Process")
        val relay = KLMonoUDPAdapter.create(
            serverHost ?: "", serverPort ?: -1, config, baseIsUsable, baseFactory, delegate, queue
        ) ?: return null
        relay.name = this.name
        return relay
    }

    /**
     * Clears the slot only when the disconnected adapter is the current relay. A stale relay that
     * disconnects after being replaced therefore cannot wipe out its successor.
     */
    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        synchronized(this) {
            if (adapter === udpRelay) udpRelay = null
        }
        super.didDisconnect(adapter)
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        val socket = KLSS2022AdapterSocket(
            serverHost ?: "", serverPort ?: -1,
            method, password, identityContext, sessionContext
        )
        // Copies the config into a local so the wrapper closure captures that value rather than
        // reading it through the factory.
        val config = this.config
        // The shadowsocks-2022 session is carried by a mono HTTP socket on the adapter's transport.
        socket.transportWrapper = { adapter, _ ->
            val httpSocket = KLMonoHTTPSocket(config)
            httpSocket.socketFactory = adapter.transportSocketFactory
            httpSocket.routeKey = adapter.upstreamRouteKey()
            httpSocket
        }
        socket.name = this.name
        return socket
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        // This is checked outside the lock because udpUsable never changes after construction.
        if (!protocolUDPAvailable) return KLFailUDPAdapter(this.name)
        synchronized(this) {
            if (udpRetired) return KLFailUDPAdapter(this.name)
            // A terminated relay is not reused; the code falls through and builds a replacement.
            udpRelay?.let { relay ->
                if (!relay.isTerminated) return relay
            }
            // This factory is passed as the delegate, which is how the relay's didDisconnect calls
            // reach this class.
            val relay = buildUDPAdapter(underlyingFactory, this)
                ?: return KLFailUDPAdapter(this.name)
            udpRelay = relay
            return relay
        }
    }

    /**
     * Relays built through an upstream carrier are not stored in udpRelay. Teardown and address
     * changes therefore do not disconnect them here.
     */
    override fun newUDPAdapterThroughUpstream(carrier: KLAdapterFactory, delegate: KLUDPAdapterFactoryDelegate): KLBaseUDPAdapter? =
        buildUDPAdapter(carrier, delegate)

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // Drop the relay so the next association rebuilds it against the new address.
        val hadRelay: KLBaseUDPAdapter?
        synchronized(this) {
            // The relay is detached under the lock and disconnected outside it. Because udpRelay
            // is already null, the resulting didDisconnect leaves any newer relay alone.
            hadRelay = udpRelay
            udpRelay = null
        }
        hadRelay?.let {
            val level = KLLogLevel.Info
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Policy ${name}: the server moved; its UDP relay is rebuilt for the new address"
                }, level)
            }
            it.disconnect()
        }
    }

    override fun teardown() {
        val relay: KLBaseUDPAdapter?
        synchronized(this) {
            // Makes teardown run at most once; a second call returns before super.teardown.
            if (udpRetired) return
            udpRetired = true
            relay = udpRelay
            udpRelay = null
        }
        relay?.disconnect()
        super.teardown()
    }

    companion object {
        const val DEFAULT_METHOD: String = "2022-blake3-aes-128-gcm"

        // Either a usable config or the reason the policy was refused.
        class Configuration(val config: KLMonoConfig?, val refusal: String?)

        private fun refuse(why: String) = Configuration(config = null, refusal = why)

        fun configuration(
            method: String?, serverPSK: String?, userPSK: String?, options: KLPolicyTransferOptions
        ): Configuration {
            /**
             * An empty version counts as "1"; any other value, such as "2", is refused.
             */
            val version = options.monoVersion.ifEmpty { "1" }
            if (version != "1") return refuse("mono version $version is not supported (this kernel speaks version 1)")
            val kdf = KLSS2022Method.methodWithName(method ?: "")
            /**
             * A null method is looked up as the empty string. Methods without identity-header
             * support are refused just like unknown ones.
             */
            if (kdf == null || !kdf.supportsIdentityHeaders) return refuse("mono needs $DEFAULT_METHOD or 2022-blake3-aes-256-gcm")
            val spsk = serverPSK
            val upsk = userPSK
            if (spsk.isNullOrEmpty() || upsk.isNullOrEmpty()) return refuse("mono needs server-psk and user-psk")
            // Both PSKs go through the shadowsocks-2022 key set; slot 0 is the server PSK, slot 1 the user PSK.
            val keySet = KLSS2022KeySet.keySetWithPassword(
                "$spsk:$upsk", kdf, options.monoIdentityContext, options.monoSessionContext
            )
            /**
             * Both PSKs pass through the key set as one "server:user" password, and only a result
             * with exactly two keys is accepted.
             */
            if (keySet == null || keySet.keys.size != 2) {
                return refuse("mono's server-psk and user-psk must each be base64 of ${kdf.keyLength} bytes")
            }
            val config = KLMonoConfig.defaultConfig()
            config.version = 1
            config.keys = KLMonoKeys.create(keySet.keys[0], keySet.keys[1])
            /**
             * An empty path falls back to "/assets" before normalisation. A null result from
             * normalisation means the path is rejected.
             */
            val path = KLMonoConfig.normalizedPathPrefix(options.monoPath.ifEmpty { "/assets" })
                ?: return refuse("mono's path must be plain ASCII segments: no escapes, query, '.', '..' or empty segments")
            config.pathPrefix = path
            /**
             * Operation paths are checked only when some are given; otherwise the paths from
             * defaultConfig stay in place.
             */
            if (options.monoOperationPaths.isNotEmpty()
                && !config.setOperationPaths(options.monoOperationPaths)
            ) return refuse("mono's op-paths is four distinct plain segments, up/down/ack/close, e.g. k7/m2/r9/v4")
            /**
             * Matching is case-insensitive, so "", "S" or "Stream" select Stream, "Poll" selects
             * Poll, and anything else is refused.
             */
            config.downloadMode = when (options.monoDownloadMode.lowercase()) {
                "", "s", "stream" -> KLMonoDownloadMode.Stream
                "p", "poll" -> KLMonoDownloadMode.Poll
                else -> return refuse("mono's download-mode is stream or poll")
            }
            config.useTLS = options.tls
            config.serverName = options.sni.takeIf { it.isNotEmpty() }
            config.skipVerify = options.skipVerify
            config.fingerprint = options.effectiveFingerprint.takeIf { it.isNotEmpty() }
            /**
             * HTTP/1 is forced only when ALPN is exactly ["http/1.1"]; for example, ["h2",
             * "http/1.1"] leaves it off.
             */
            config.forceHTTP1 = options.alpn.size == 1 && options.alpn.first() == "http/1.1"
            return Configuration(config = config, refusal = null)
        }

        fun create(
            host: String, serverPort: Int, method: String, serverPSK: String, userPSK: String,
            options: KLPolicyTransferOptions
        ): KLMonoAdapterFactory? {
            val made = configuration(method, serverPSK, userPSK, options)
            val config = made.config ?: run {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "mono policy refused: ${made.refusal ?: "invalid configuration"}" }, level)
                }
                return null
            }
            // When the options gave no SNI, the server host is used as the TLS server name.
            if (config.serverName.isNullOrEmpty()) config.serverName = host
            // The socket password is the same "serverPSK:userPSK" string that was validated above.
            // Empty identity and session contexts are passed on as null.
            return KLMonoAdapterFactory(
                host, serverPort, method, "$serverPSK:$userPSK",
                options.monoIdentityContext.ifEmpty { null }, options.monoSessionContext.ifEmpty { null },
                config
            )
        }
    }
}
