package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import java.util.Collections
import java.util.IdentityHashMap

/**
 * The built-in PROXY outbound. It follows the policy currently selected in [KLPolicyManager]
 * and fails closed with REJECT when there is no selection or when the selection leads back
 * to PROXY.
 */
object KLBuiltinProxyAdapterFactory : KLAdapterFactory() {
    override var name: kotlin.String = "PROXY"

    /**
     * The member [factory] currently resolves to, or null when resolving fails or yields
     * [factory] itself.
     */
    private fun currentMemberOf(factory: KLAdapterFactory): KLAdapterFactory? {
        // An exception while resolving is treated as having no member.
        val built = runCatching { factory.applyFactory() }.getOrNull()
        // A factory that resolves to itself ends the chain.
        return built?.takeIf { it !== factory }
    }

    private fun followedFactory(): KLAdapterFactory {
        val underlying = KLPolicyManager.selectPolicyFactory
        if (underlying == null) {
            // Nothing selected yet: fail closed.
            val level = KLLogLevel.Warning
            // The message lambda is evaluated only if Warning passes the file log level and log
            // sections are enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Built-in PROXY has no selectable policy to follow - failing closed with REJECT" },
                    level,
                )
            }
            return KLRejectAdapterFactory.INSTANCE
        }
        if (isReachedFrom(underlying)) {
            // The warning is gated by this key, so a persistent loop does not log on every
            // resolution.
            if (KLLogManager.shouldLogWarningForKey("builtin-proxy-follows-itself", 30.0)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "Built-in PROXY follows the global selection ${KLLogManager.boundedString(underlying.name, 96)}, which leads back to " +
                                "PROXY (a group on the way has PROXY as its member) - failing closed with REJECT"
                        },
                        level,
                    )
                }
            }
            return KLRejectAdapterFactory.INSTANCE
        }
        return underlying
    }

    override fun applyFactory(): KLAdapterFactory = followedFactory()

    override fun applyFactoryForSessionHost(sessionHost: kotlin.String?): KLAdapterFactory =
        followedFactory().applyFactoryForSessionHost(sessionHost)

    /** The followed selection is the only child. */
    override fun childFactories(): kotlin.collections.List<KLAdapterFactory> =
        listOfNotNull(KLPolicyManager.selectPolicyFactory)

    private fun isReachedFrom(factory: KLAdapterFactory): kotlin.Boolean {
        var current = factory
        // The range 0..16 allows up to 17 steps along the chain of current members.
        for (depth in 0..16) {
            if (current === this) return true
            // A per-connection chooser can pick any member, so its current member alone cannot
            // rule out a loop.
            if (current.choosesMemberPerConnection) break
            // A chain that ends before reaching PROXY does not loop.
            current = currentMemberOf(current) ?: return false
        }
        // A chain deeper than the walk is treated as leading back.
        if (!current.choosesMemberPerConnection) return true
        // The chain ended at a per-connection chooser: search its whole member tree.
        val pending = ArrayDeque<KLAdapterFactory>()
        pending.addLast(current)
        // An identity set keeps groups that contain each other from being walked forever.
        val seen = Collections.newSetFromMap(IdentityHashMap<KLAdapterFactory, Boolean>())
        while (pending.isNotEmpty()) {
            val candidate = pending.removeLast()
            // This is checked before the seen set, so PROXY is detected wherever it appears.
            if (candidate === this) return true
            if (!seen.add(candidate)) continue
            if (candidate.choosesMemberPerConnection) {
                pending.addAll(candidate.memberFactories())
            } else {
                currentMemberOf(candidate)?.let(pending::addLast)
            }
        }
        return false
    }

    override val endpointName: kotlin.String
        get() = applyFactory().endpointName
    override val handsOutMemberOfFollowedPolicy: kotlin.Boolean
        get() = true

    // The built-in outbound owns no connection state.
    override fun teardown() {}

    override fun getAdapterSocket(): KLAdapterSocket {
        // The factory is resolved once so that the same factory opens and prepares the socket,
        // even if the selection changes in between.
        val factory = followedFactory()
        return factory.prepareAdapterSocket(factory.getAdapterSocket())
    }

    /** The socket is prepared by the factory that opened it. */
    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        val factory = followedFactory()
        factory.getAdapterSocketAsync { adapter -> block(factory.prepareAdapterSocket(adapter)) }
    }

    override val effectiveUDPAvailable: kotlin.Boolean
        get() = followedFactory().effectiveUDPAvailable

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) = followedFactory().getUDPAdapterAsync(block)

    override val protocolUDPAvailable: kotlin.Boolean
        get() = followedFactory().udpAvailable

    override fun getUDPAdapter(): KLBaseUDPAdapter? = followedFactory().getUDPAdapter()

    /** The built-in PROXY is a virtual facade; a decision through it must attribute the member. */
    override fun noteFlowUse() = followedFactory().noteFlowUse()

    override fun udpMemberForFlow(host: kotlin.String?): KLAdapterFactory = followedFactory().udpMemberForFlow(host)
}
