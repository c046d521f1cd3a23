/*
 * Groups several adapter factories and hands each request to one member chosen at random. TCP
 * paths pick from all members and let the chosen member prepare its own socket. UDP paths pick
 * only among members whose effectiveUDPAvailable is true. Chaining and underlying-proxy support
 * hold only when every member supports them.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

class KLRandomAdapterFactory(
    private val factories: List<KLAdapterFactory>,
) : KLAdapterFactory() {
    init {
        // With an empty list, random() would throw on the first pick, so construction fails
        // instead.
        require(factories.isNotEmpty()) { "random group needs at least one member" }
    }

    private fun pick(): KLAdapterFactory = factories.random()

    // Members that can carry UDP traffic.
    private fun udpFactories(): List<KLAdapterFactory> = factories.filter { it.effectiveUDPAvailable }

    override fun childFactories(): List<KLAdapterFactory> = factories

    fun selectableFactories(): List<KLAdapterFactory> = factories

    override val choosesMemberPerConnection: Boolean
        get() = true

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        val factory = pick()
        // The member that opened the socket also prepares it, so a second pick cannot mismatch
        // them.
        factory.getAdapterSocketAsync { adapter -> block(factory.prepareAdapterSocket(adapter)) }
    }

    override fun applyFactoryForSessionHost(sessionHost: String?): KLAdapterFactory = pick()

    override val effectiveUDPAvailable: Boolean
        get() = udpAvailable

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        val factory = udpFactories().randomOrNull()
        if (factory == null) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // Logs only when the warning's priority is at most the file log level's and the log
            // section is not the None mask; the caller gets null either way.
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "Random policy group $name has no UDP-capable member" }, level)
            }
            block(null)
            return
        }
        factory.getUDPAdapterAsync(block)
    }

    /**
     * With no UDP-capable member, the group itself is returned.
     */
    override fun udpMemberForFlow(flowKey: String?): KLAdapterFactory =
        udpFactories().randomOrNull() ?: this

    override val effectiveConnectionChainingSupported: Boolean
        get() = factories.all { it.effectiveConnectionChainingSupported }

    override val supportsUnderlyingProxy: Boolean
        get() = factories.all { it.supportsUnderlyingProxy && it.underlyingProxyError == null }

    override fun applyFactory(): KLAdapterFactory = pick()

    /**
     * Each read picks again, so two reads may name different members.
     */
    override val endpointName: String
        get() = pick().endpointName

    override val udpAvailable: Boolean
        get() = udpFactories().isNotEmpty()

    override fun getAdapterSocket(): KLAdapterSocket {
        val factory = pick()
        return factory.prepareAdapterSocket(factory.getAdapterSocket())
    }

    /**
     * With no UDP-capable member, this still asks a random member of the whole group.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter? =
        udpFactories().ifEmpty { factories }.random().getUDPAdapter()
}
