/*
 * A deferred call holding an int, two untyped values and a selector. When invoked, it casts the
 * values to the types the chosen target expects and forwards them. The three constructors differ
 * only in parameter order and in the declared type of bParam. All three fill the same four fields.
 * A kind that does not match the stored values fails with a ClassCastException when invoke runs,
 * not at construction.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleDERPClient
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleLwIPRuntime
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackendOutputCallback1
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import java.io.Serializable
import app.license.ActivatedLicense
import u0.v0_2

/**
 * Runs one of several deferred calls, chosen by [kind], on the values it was built with.
 */
class LwipOutputCallback2 : () -> Any? {
    /**
     * Kinds 0 to 11 pick a specific branch, and every other value falls to the last branch.
     */
    private val kind: Int
    private val intValue: Int
    private val aParam: Any?
    private val bParam: Any?

    constructor(intValue: Int, kind: Int, aParam: Any?, bParam: String?) {
        this.kind = kind
        this.bParam = bParam
        this.intValue = intValue
        this.aParam = aParam
    }

    constructor(aParam: Any?, intValue: Int, bParam: Any?, kind: Int) {
        this.kind = kind
        this.aParam = aParam
        this.intValue = intValue
        this.bParam = bParam
    }

    constructor(aParam: Any?, bParam: Serializable?, intValue: Int, kind: Int) {
        this.kind = kind
        this.aParam = aParam
        this.bParam = bParam
        this.intValue = intValue
    }

    /**
     * The unchecked casts are to generic types: Function1, ArrayList<String> and
     * v0_2<List<String>>.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> KLTailscaleAdapterSocket.handleEngineReadyStatic(aParam as KLTailscaleAdapterSocket, bParam as String, intValue)
        1 -> KLTailscaleDERPClient.invokePacketCallback(aParam as Function2<*, *, *>, bParam as ByteArray, intValue)
        2 -> KLTailscaleLwIPRuntime.invokeLwipContextDidOutput(aParam as KLTailscaleLwIPRuntime, intValue, bParam as ByteArray)
        // The argument order differs per target. Here bParam comes first, then intValue, then
        // aParam.
        3 -> KLDNSManager.handleDNSResponse(bParam as String, intValue, aParam as ByteArray)
        4 -> KLDNSManager.handleResolvedAddresses(intValue, bParam as String, aParam as ArrayList<String>)
        5 -> KLDNSUDPServer.handleUpstreamTimeout(bParam as String, intValue, aParam as KLDNSUDPServer)
        6 -> KLMultiplexConnection.canWriteData(aParam as KLMultiplexConnection, intValue, bParam as ByteArray)
        7 -> KLPolicyTCPSocket.connectToHost(aParam as KLPolicyTCPSocket, bParam as String, intValue)
        8 -> KLPolicyUDPSocket.connectToQueued(aParam as KLPolicyUDPSocket, bParam as String, intValue)
        9 -> KLLwIPTUNBackendOutputCallback1.dispatchOutput(aParam as KLLwIPTUNBackend, bParam as ByteArray, intValue)
        10 -> KLUDPFlowStore.sessionsFromSourceHost(aParam as KLUDPFlowStore, bParam as String, intValue)
        // Removes the entry at index intValue from a copy of the list and joins the rest with ",
        // ". For example, ["a","b","c"] with 1 gives "a, c". An index out of range throws
        // IndexOutOfBoundsException.
        11 -> {
            val onRemove = aParam as Function1<String, Unit>
            val path = (bParam as ArrayList<String>).toMutableList().apply { removeAt(intValue) }.joinToString(", ")
            onRemove.invoke(path)
            Unit
        }
        else -> {
            val chip = aParam as ActivatedLicense
            val selected = bParam as v0_2<List<String>>
            selected.value = selected.value.let { current ->
                val id = chip.licenseId
                when {
                    id in current -> current - id
                    intValue <= 1 -> listOf(id)
                    current.size >= intValue -> (current.takeLast(intValue - 1) + id)
                    else -> current + id
                }
            }
            Unit
        }
    }
}
