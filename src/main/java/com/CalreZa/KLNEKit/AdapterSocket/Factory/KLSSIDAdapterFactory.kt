/*
 * Chooses, per call, one of several adapter factories from the current network identity, and
 * forwards every socket, UDP and endpoint-name request to it. For stream sockets, the chosen
 * factory also prepares the socket. Entries are tried in list order and the first matching
 * selector wins. With no match, Wi-Fi uses the default factory, and other networks use the
 * cellular factory, or the default one when none is set. Identity-change notifications update a
 * remembered last choice under a lock, and a change notice is posted only for a switch between two
 * known identities.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

class KLSSIDAdapterFactory(
    entries: List<KLSSIDFactoryEntry>,
    private val defaultFactory: KLAdapterFactory,
    private val cellularFactory: KLAdapterFactory? = null
) : KLAdapterFactory(), KLNotificationDelegate {

    /**
     * This copy keeps later changes to the caller's list from altering match order. It must be
     * declared before the init block, which already resolves a factory from it.
     */
    private val entries = entries.toList()

    /**
     * Keys are sorted before parsing, so match priority is alphabetical: for keys "b" and "a", the
     * "a" entry is tried first. Keys that the selector parser rejects are dropped without error.
     */
    constructor(
        ssidFactories: Map<String, KLAdapterFactory>,
        defaultFactory: KLAdapterFactory,
        cellularFactory: KLAdapterFactory? = null
    ) : this(
        ssidFactories.keys.sorted().mapNotNull { key ->
            KLNetworkSelector.parse(key)?.let { KLSSIDFactoryEntry(it, ssidFactories.getValue(key)) }
        },
        defaultFactory,
        cellularFactory,
    )

    private val announceLock = Any()
    /**
     * After construction, these two fields are read and written only under announceLock.
     */
    private var lastResolvedFactory: KLAdapterFactory
    private var lastIdentityKnown: Boolean

    init {
        val identity = KLSystemNetworkManager.currentIdentity()
        lastResolvedFactory = getAdapterFactory()
        lastIdentityKnown = isKnown(identity)
        KLNotificationCenter.register("KLNetworkIdentityChangedNotification", this)
    }

    /**
     * A null identity and an identity of kind Unknown both count as not known.
     */
    private fun isKnown(identity: KLNetworkIdentity?): Boolean =
        identity != null && identity.kind != KLNetworkIdentityKind.Unknown

    override fun applyFactory(): KLAdapterFactory = getAdapterFactory()

    override fun childFactories(): List<KLAdapterFactory> =
        entries.map { it.factory } + defaultFactory + listOfNotNull(cellularFactory)

    fun getAdapterFactory(): KLAdapterFactory {
        val identity = KLSystemNetworkManager.currentIdentity()
        for (entry in entries) {
            if (entry.selector.matches(identity)) {
                return entry.factory
            }
        }
        // Off Wi-Fi with no cellular factory configured, the default factory is returned too.
        return if (identity.onWifi) {
            defaultFactory
        } else {
            cellularFactory ?: defaultFactory
        }
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        val factory = applyFactory()
        // The same factory that built the socket also prepares it.
        return factory.prepareAdapterSocket(factory.getAdapterSocket())
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        val factory = applyFactory()
        factory.getAdapterSocketAsync { adapter -> block(factory.prepareAdapterSocket(adapter)) }
    }

    override val endpointName: String get() = applyFactory().endpointName

    override fun getUDPAdapter(): KLBaseUDPAdapter? = applyFactory().getUDPAdapter()

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        applyFactory().getUDPAdapterAsync(block)
    }

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key != "KLNetworkIdentityChangedNotification") {
            return
        }
        val identity = KLSystemNetworkManager.currentIdentity()
        // Resolution happens outside the lock. Only reading and replacing the remembered pair is
        // guarded, so concurrent notifications each see a consistent previous value.
        val resolved = getAdapterFactory()
        val previous: KLAdapterFactory
        val crossKnownPair: Boolean
        synchronized(announceLock) {
            previous = lastResolvedFactory
            // Both the previous and the new identity must be known. For example, a change from
            // Wi-Fi to Unknown sets this false but still stores the new factory, so the later
            // Unknown-to-Wi-Fi switch is not announced either.
            crossKnownPair = lastIdentityKnown && isKnown(identity)
            lastResolvedFactory = resolved
            lastIdentityKnown = isKnown(identity)
        }
        // Only announce a switch between two known network identities
        if (resolved !== previous && crossKnownPair) {
            val level = KLLogLevel.Verbose
            // Logs only when Verbose is within the file log level and the log section is not None.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "${name} ssid change ${previous.name} -> ${resolved.name}" },
                    level,
                )
            }
            KLNotificationCenter.post(
                "kFactoryPrimaryAdapterChange",
                mapOf(
                    "name" to name,
                    "type" to "ssid",
                    "from" to previous.name,
                    "to" to resolved.name,
                ),
            )
        }
    }

    override fun teardown() {
        // Unregistering happens first, so the notification center no longer holds this factory
        // once base teardown runs.
        KLNotificationCenter.unregister("KLNetworkIdentityChangedNotification", this)
        super.teardown()
    }
}
