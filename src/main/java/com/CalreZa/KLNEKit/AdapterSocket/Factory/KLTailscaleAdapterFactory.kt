/*
 * Supplies Tailscale TCP and UDP egress adapters from a lazily resolved engine, looked up by
 * control server, auth key and a random per-factory client token. Each adapter request takes one
 * lock, refuses after teardown, pushes the merged options to the engine under that token and
 * starts it. One UDP adapter is cached, registered with the engine and marked connected once the
 * engine reports Running. Exit node changes flow into both the cached adapter and the engine, and
 * teardown disconnects the adapter and detaches the token.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLTailscaleAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleCredentialStore
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleDERPTransport
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineState
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleProductionDependencies
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRawUDPTransport
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRouteOptions
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions

import java.util.UUID

/**
 * Tailscale で接続する [KLAdapterFactory]。
 *
 * `getAdapterSocketAsync` はローカルプロキシを開かず、[KLTailscaleAdapterSocket] を
 * 呼び出し側に直接返す。
 */
class KLTailscaleAdapterFactory(
    val controlServer: String,
    val authKey: String,
    val options: KLPolicyTransferOptions?,
    val credentialStoreOverride: KLTailscaleCredentialStore? = null,
    val derpFactoryOverride: (() -> KLTailscaleDERPTransport)? = null,
    val rawUDPFactoryOverride: (() -> KLTailscaleRawUDPTransport)? = null
) : KLAdapterFactory() {

    /** underlying proxy には対応しない。 */
    override val supportsUnderlyingProxy: Boolean
        get() = false

    // engine の取得/更新/start と UDP adapter の状態を保護する。
    private val lifecycleLock = Any()
    /**
     * Identifies this factory's options to the engine, so updateClientOptions,
     * updateExitNodeForClientToken and detachClientToken act only on this factory's registration.
     */
    private val clientToken = UUID.randomUUID().toString()
    @Volatile
    private var tornDown = false
    private var udpAdapter: KLTailscaleUDPAdapter? = null
    /**
     * Allows at most one pending whenReady callback at a time; it is cleared when that callback
     * runs or on teardown.
     */
    private var udpReadyWaitArmed = false

    /**
     * The overrides are applied only once, on first access, to whatever engine the lookup returns.
     */
    private val engineDelegate = lazy {
        val resolved = KLTailscaleEngine.engineForControlServer(controlServer, authKey, clientToken)
        // 本番用の依存が未設定なら engine に install する。
        KLTailscaleProductionDependencies.installIfMissing(resolved)
        credentialStoreOverride?.let { resolved.credentialStore = it }
        resolved.hostname = options?.tailscaleHostname.orEmpty()
        val derpFactory = derpFactoryOverride
        if (derpFactory != null) {
            resolved.derpFactory = derpFactory
            // The endpoint factory ignores its four arguments and reuses the same override, so
            // both DERP paths get the injected transport.
            resolved.derpEndpointFactory = { _, _, _, _ ->
                derpFactory()
            }
        }
        rawUDPFactoryOverride?.let { resolved.rawUDPFactory = it }
        resolved
    }

    /** netmap から広告された peer subnet route。 */
    fun advertisedSubnetRoutes(): List<String> {
        return engine.snapshot.get()?.advertisedSubnetRoutes ?: emptyList()
    }

    /** 広告経路を受け入れるかどうか（options 未設定なら false）。 */
    val acceptRoutes: Boolean
        get() = options?.tailscaleAcceptRoutes ?: false

    /**
     * Caller must hold lifecycleLock because routeOptions is read. Credentials fall back to the
     * constructor values, while route fields come from routeOptions, so a later exit node update
     * wins over the policy. Example: with options null and authKey "k", tailscaleAuthKey becomes
     * "k".
     */
    private fun effectiveOptionsLocked(): KLPolicyTransferOptions {
        val source = options
        return KLPolicyTransferOptions().also {
            it.tailscaleAuthKey = source?.tailscaleAuthKey ?: authKey
            it.tailscaleControlServer = source?.tailscaleControlServer ?: controlServer
            it.tailscaleExitNode = routeOptions.exitNode.orEmpty()
            it.tailscaleAcceptRoutes = routeOptions.acceptRoutes
            it.tailscaleHostname = source?.tailscaleHostname.orEmpty()
            it.tailscaleForceDERP = routeOptions.forceDERP
            it.tailscaleExitDNS = routeOptions.exitDNS.orEmpty()
        }
    }
    /**
     * Seeded from the policy, or from default options when none is given; later changed only
     * through updateRouteOptionsWithExitNode.
     */
    private var routeOptions: KLTailscaleRouteOptions =
        KLTailscaleRouteOptions.fromPolicy(options ?: KLPolicyTransferOptions())

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        // Set by the base class; a fail socket is returned without touching the engine.
        if (underlyingProxyError != null) {
            block(KLFailAdapterSocket)
            return
        }
        // ローカルプロキシを開かず TCP egress を直接返す。
        block(getAdapterSocket())
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        // Chained use is not supported, so the fail socket is returned instead of an exception.
        if (isChained) return KLFailAdapterSocket
        val engine: KLTailscaleEngine
        val options: KLPolicyTransferOptions
        synchronized(lifecycleLock) {
            if (tornDown) throw IllegalStateException("Tailscale factory has been torn down")
            engine = engineDelegate.value
            options = effectiveOptionsLocked()
            // The options are pushed before start on every request, so the engine always gets this
            // client's current settings.
            engine.updateClientOptions(clientToken, options)
            engine.start(options)
        }
        // The socket is built outside the lock from the options snapshot taken inside it.
        return KLTailscaleAdapterSocket(engine, options).also { it.name = name }
    }

    override fun getUDPAdapter(): KLBaseUDPAdapter {
        val engine: KLTailscaleEngine
        val currentAdapter: KLTailscaleUDPAdapter
        synchronized(lifecycleLock) {
            if (tornDown) throw IllegalStateException("Tailscale factory has been torn down")
            engine = engineDelegate.value
            val options = effectiveOptionsLocked()
            engine.updateClientOptions(clientToken, options)
            engine.start(options)
            // The first call creates, names, registers and caches the adapter; later calls return
            // the same instance and only refresh and start the engine.
            currentAdapter = udpAdapter
                ?: KLTailscaleUDPAdapter(engine, null, null, 1280, routeOptions).also {
                    it.name = name
                    engine.registerUDPAdapter(it)
                    udpAdapter = it
                }
        }
        // Called after the lock is released; armUDPReadiness takes the lock again itself.
        armUDPReadiness(currentAdapter, engine)
        return currentAdapter
    }

    /** engine が running になったら adapter lifecycle state を connected に進める。 */
    private fun armUDPReadiness(currentAdapter: KLTailscaleUDPAdapter, engine: KLTailscaleEngine) {
        if (engine.state == KLTailscaleEngineState.Running) {
            currentAdapter.connected()
            return
        }
        synchronized(lifecycleLock) {
            // Skips arming if the factory is torn down, the adapter was replaced, or a wait is
            // already pending.
            if (tornDown || udpAdapter !== currentAdapter || udpReadyWaitArmed) return
            udpReadyWaitArmed = true
        }
        engine.whenReady {
            // Re-checked under the lock because teardown may have happened while waiting; the flag
            // is reset so a later call can arm again.
            val ready = synchronized(lifecycleLock) {
                udpReadyWaitArmed = false
                !tornDown && udpAdapter === currentAdapter
            }
            // The adapter is marked connected only if the engine is actually Running when the
            // callback runs.
            if (ready && engine.state == KLTailscaleEngineState.Running) {
                currentAdapter.connected()
            }
        }
    }

    /**
     * Chained use yields null rather than an adapter or an error.
     */
    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        if (isChained) {
            block(null)
            return
        }
        block(getUDPAdapter())
    }

    internal fun routeOptionsSnapshotForTesting(): KLTailscaleRouteOptions {
        return synchronized(lifecycleLock) { routeOptions }
    }

    /** exit node を更新する。空白のみの値は未指定として扱う。 */
    fun updateRouteOptionsWithExitNode(exitNodeName: String?) {
        // Example: "  node1 " becomes "node1", while "   " or null becomes null.
        val normalized = exitNodeName?.trim()?.takeIf { it.isNotEmpty() }
        synchronized(lifecycleLock) {
            if (tornDown) throw IllegalStateException("Tailscale factory has been torn down")
            // copy keeps the other route fields; the adapter, then the client options, then the
            // token's exit node are updated in that order.
            routeOptions = routeOptions.copy(exitNode = normalized)
            udpAdapter?.updateRouteOptions(routeOptions)
            // This creates the engine if no adapter has been requested yet.
            val engine = engineDelegate.value
            engine.updateClientOptions(clientToken, effectiveOptionsLocked())
            engine.updateExitNodeForClientToken(clientToken, normalized)
        }
    }

    /** 現在の route options に設定された exit node。 */
    val currentExitNode: String?
        get() = synchronized(lifecycleLock) { routeOptions.exitNode }

    val engine: KLTailscaleEngine
        get() = synchronized(lifecycleLock) {
            // After teardown, access is allowed only if the engine already exists, so teardown and
            // stop can reach it without creating a new one.
            if (tornDown && !engineDelegate.isInitialized()) {
                throw IllegalStateException("Tailscale factory has been torn down")
            }
            engineDelegate.value
        }

    /** UDP adapter を切断し、engine から client token を外す。 */
    override fun teardown() {
        val currentAdapter: KLTailscaleUDPAdapter?
        synchronized(lifecycleLock) {
            // A second call returns at once, so teardown is idempotent.
            if (tornDown) return
            tornDown = true
            udpReadyWaitArmed = false
            currentAdapter = udpAdapter
            udpAdapter = null
        }
        // Disconnect runs outside the lock.
        currentAdapter?.disconnect()
        if (engineDelegate.isInitialized()) {
            // The engine getter still works here because the delegate is already initialized.
            engine.detachClientToken(clientToken)
        }
        super.teardown()
    }

    /**
     * Stops the engine only if it was created; tornDown is not set, so a later getAdapterSocket
     * call starts it again.
     */
    internal fun stopForRuntimeSwitch() {
        if (engineDelegate.isInitialized()) {
            engine.stop()
        }
    }
}
