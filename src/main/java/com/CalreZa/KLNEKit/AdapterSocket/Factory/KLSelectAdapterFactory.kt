/*
 * Hands every adapter request to one factory picked by index from a fixed list. The index starts
 * at the constructor value, or at 0 when that value is out of range. Setting selectedIndex ignores
 * out-of-range values and logs them as fatal. When the index really changes, setting it posts
 * "kFactoryPrimaryAdapterChange" with the old and new factory names. TCP sockets go through the
 * chosen factory's prepareAdapterSocket, while UDP requests and endpointName are forwarded
 * unchanged.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter

internal class KLSelectAdapterFactory(
    private val factories: List<KLAdapterFactory>,
    selected: Int = 0
) : KLAdapterFactory() {
    /**
     * With three factories, a constructor value of 5 or -1 becomes 0.
     */
    private var selected: Int = if (selected < 0 || selected >= factories.size) 0 else selected

    var selectedIndex: Int
        get() = selected
        set(value) {
            val verbose = KLLogLevel.Verbose
            // Logs only when the file log level admits Verbose and log sections are not masked to
            // None; the lambda builds the message only if it is logged.
            if (verbose.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Select change" }, verbose)
            }
            // An invalid index returns before anything else happens, so the selection and
            // listeners are unaffected.
            if (value < 0 || value >= factories.size) {
                val fatal = KLLogLevel.Fatal
                if (fatal.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Unknown selection" }, fatal)
                }
                return
            }
            if (selected != value) {
                val from = factories[selected]
                val to = factories[value]
                KLNotificationCenter.post(
                    "kFactoryPrimaryAdapterChange",
                    mapOf(
                        "name" to name,
                        "type" to "select",
                        "from" to from.name,
                        "to" to to.name
                    )
                )
            }
            selected = value
        }

    fun selectableFactories(): List<KLAdapterFactory> = factories

    /** The factory currently selected. */
    override fun applyFactory(): KLAdapterFactory = factories[selected]

    override fun childFactories(): List<KLAdapterFactory> = factories

    override fun getAdapterSocket(): KLAdapterSocket {
        val factory = applyFactory()
        return factory.prepareAdapterSocket(factory.getAdapterSocket())
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        val factory = applyFactory()

        // The factory is captured once, so the callback prepares the adapter with the factory that
        // produced it, even if the selection changes meanwhile.
        factory.getAdapterSocketAsync { adapter -> block(factory.prepareAdapterSocket(adapter)) }
    }

    /**
     * UDP adapters are returned as is, without prepareAdapterSocket.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter? = applyFactory().getUDPAdapter()

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        applyFactory().getUDPAdapterAsync(block)
    }

    override val endpointName: String
        get() = applyFactory().endpointName
}
