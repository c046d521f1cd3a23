/*
 * Fills in the production collaborators of a KLTailscaleEngine: credential store, DERP client
 * factory, DERP endpoint factory and raw UDP factory. Only slots that are still null are filled,
 * so anything set beforehand is kept. The checks and assignments run under the engine's monitor,
 * so callers that also lock on the engine see the slots filled all at once. The default DERP
 * client takes its host, port and TLS choice from the engine's control server URL.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLRunManager
import java.io.File
import java.net.URI

object KLTailscaleProductionDependencies {
    fun installIfMissing(engine: KLTailscaleEngine) {
        synchronized(engine) {
            if (engine.credentialStore == null) {
                engine.credentialStore = defaultCredentialStore()
            }
            if (engine.derpFactory == null) {
                // The factory is lazy: each call reads controlServer and nodeKey as they are at
                // that moment.
                engine.derpFactory = { defaultDERPClient(engine) }
            }
            if (engine.derpEndpointFactory == null) {
                engine.derpEndpointFactory = endpointDERPFactory()
            }
            if (engine.rawUDPFactory == null) {
                engine.rawUDPFactory = rawUDPFactory()
            }
        }
    }

    fun rawUDPFactory(): () -> KLTailscaleProductionRawUDPTransport = { KLTailscaleProductionRawUDPTransport() }

    fun defaultDERPClient(engine: KLTailscaleEngine): KLTailscaleDERPTransport {
        // An unparsable URL becomes null, which gives the fallback of host "control", port 80 and
        // no TLS. An https URL with no port gives port 443, because URI reports a missing port as
        // -1.
        val controlUrl = runCatching { URI(engine.controlServer) }.getOrNull()
        val secure = controlUrl?.scheme.equals("https", ignoreCase = true)
        val host = controlUrl?.host?.takeIf { it.isNotBlank() } ?: "control"
        val defaultPort = if (secure) 443 else 80
        val port = controlUrl?.port?.takeIf { it > 0 } ?: defaultPort
        return KLTailscaleDERPClient(
            host,
            port,
            secure,
            engine.nodeKey ?: KLTailscaleKey.generate(KLTailscaleKeyType.Node)
        )
    }

    fun endpointDERPFactory(): (String, Int, Boolean, KLTailscaleKeyPair) -> KLTailscaleDERPClient =
        { host, port, secure, nodeKey ->
            KLTailscaleDERPClient(host, port, secure, nodeKey)
        }

    /**
     * The secure store is used only when the Android runtime check passes and the factory returns
     * a store, which it builds in a "secure" subdirectory. It is then wrapped together with the
     * file store in a migrating store; in every other case the plain file store is returned.
     */
    fun defaultCredentialStore(
        directory: File = defaultCredentialDirectory(),
        useSecureStore: Boolean = KLTailscaleAndroidSecureCredentialStore.isAndroidRuntime(),
        secureStoreFactory: (File) -> KLTailscaleCredentialStore? =
            KLTailscaleAndroidSecureCredentialStore::createIfAvailable
    ): KLTailscaleCredentialStore {
        val fileStore = KLTailscaleFileCredentialStore(directory)
        if (!useSecureStore) return fileStore
        val secureStore = secureStoreFactory(File(directory, "secure")) ?: return fileStore
        return KLTailscaleMigratingCredentialStore(secureStore, fileStore)
    }

    /**
     * Prefers the run manager's credential folder and otherwise falls back to .klnekit/tailscale
     * under the user's home directory.
     */
    private fun defaultCredentialDirectory(): File = KLRunManager.globalPath?.tailscaleCredentialFolder()?.let { File(it) }
        ?: File(System.getProperty("user.home"), ".klnekit/tailscale")

}
