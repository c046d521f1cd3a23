/*
 * Implements Function1 as one dispatcher whose integer kind, fixed at construction, selects one of
 * many unrelated one-argument behaviours in invoke. Each branch casts the untyped argument to the
 * type it expects, so a mismatched argument throws ClassCastException. Most branches hand the
 * argument to a static helper or reshape a string. Others act as a network interface filter or
 * notify a shared observer list under a lock. The secondary constructor ignores its owner and
 * always selects kind 24.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSelectorKind
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup
import com.CalreZa.KLNEKit.Utils.KLLwIPLibrary
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import com.CalreZa.KLNEKit.Utils.KLQuickJSNative
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLVerifyCrypto

import d1.d

import app.crypto.mac.l_2
import app.crypto.mac.o_2

import java.io.File
import java.net.NetworkInterface
import java.util.Collections

import app.editor.SurgeConfigUtils
import app.editor.LineTransformer
import app.diagnostics.NetworkUtils
import li.t_2

/**
 * kind is a read-only property, so an instance always runs the same branch; any value outside 0 to
 * 28 reaches the else branch, which expects a String.
 */
class DispatchingFunction(val kind: Int) : Function1<Any?, Any?> {

    // Builds the network interface filter (kind 24).
    constructor(owner: NetworkUtils) : this(24)

    override fun invoke(p1: Any?): Any? {
        // The when expression is the return value; branches 17 and 18 return Unit, and kind 24
        // returns a Boolean.
        return when(kind) {
            0 -> { KLLwIPTUNBackend.describeSocketContext(p1 as KLTUNTCPSocketContext) }
            1 -> { KLUDPTunnelManager.formatLabel(p1 as String) }
            2 -> { KLUDPTunnelManager.formatMessage(p1 as String) }
            3 -> { KLLocalProcessLookup.describeProcess(p1 as KLLocalProcessLookup.ProcessInfo) }
            4 -> { KLLwIPNative.describeLibrary(p1 as KLLwIPLibrary) }
            5 -> { KLLwIPNative.libraryPath(p1 as KLLwIPLibrary) }
            6 -> { KLLwIPNative.describeFile(p1 as File) }
            7 -> { KLLwIPNative.formatLine(p1 as String) }
            8 -> { KLLwIPNative.formatEntry(p1 as String) }
            9 -> { KLLwIPNative.libraryLabel(p1 as KLLwIPLibrary) }
            10 -> { KLLwIPNative.libraryDetails(p1 as KLLwIPLibrary) }
            11 -> { KLLwIPNative.librarySummary(p1 as KLLwIPLibrary) }
            12 -> { KLQuickJSNative.describeFile(p1 as File) }
            13 -> { KLServerInfoRedactor.redactMatch(p1 as li.f_2) }
            14 -> { KLVerifyCrypto.formatValue(p1 as String) }
            15 -> { d(p1 as Map<String, Any?>) }
            // Kind 16 returns its argument unchanged.
            16 -> { p1 }
            17 -> {
                // Notifies every registered observer under the shared lock.
                synchronized(o_2.c) {
                    val observers = o_2.i as List<*>
                    // Observers are invoked in list order with the same argument; an element that
                    // is not a one-argument function fails its cast and stops the loop.
                    for (index in 0 until observers.size) {
                        (observers[index] as (Any?) -> Any?).invoke(p1)
                    }
                }
                Unit
            }
            18 -> {
                // The argument is only type-checked; the shared field is read without being used.
                p1 as l_2
                o_2.a
                Unit
            }
            19 -> { StringOps.checkedTrim(p1 as String, "it", p1) }
            20 -> {
                // An entry with key a and value 1 becomes "a: 1".
                val entry = p1 as Map.Entry<*, *>
                "${entry.key}: ${entry.value}"
            }
            // For example, "x" becomes "x" followed by a newline.
            21 -> { "${p1 as String}\n" }
            22 -> {
                val line = p1 as String
                val first = li.m_2.l0(li.m_2.f0(line, "=", line)).toString()
                val second = li.m_2.l0(li.m_2.b0(line, "=", line)).toString()

                SurgeConfigUtils.ciphers

                // If parse returns null, the left part is kept as is; an unprefixed SSID selector
                // is wrapped in double quotes, so value Home yields "Home" in quotes; any other
                // rule uses its text.
                val rule = KLNetworkSelector.parse(first)
                val normalizedFirst = if (rule == null) {
                    first
                } else if (rule.kind == KLSSIDSelectorKind.SSID && !rule.prefixed) {
                    "\"${rule.value}\""
                } else {
                    rule.text
                }

                "${normalizedFirst}=$second"
            }
            // For example, "b" becomes ", b".
            23 -> { ", ${p1 as String}" }
            24 -> {
                val network = p1 as NetworkInterface
                // A null interface name is treated as empty before both name checks, and each
                // check with "tun" and "ppp" must be false for the interface to pass.
                network.isUp && !network.isLoopback && !t_2.o(network.name.orEmpty(), "tun", false) && !t_2.o(network.name.orEmpty(), "ppp", false)
            }
            // Collections.list copies the interface's address enumeration into a list before it is
            // passed on.
            25 -> { ph.m_2.D(Collections.list((p1 as NetworkInterface).inetAddresses)) }
            26 -> { StringOps.checkedTrim(p1 as String, "it", p1) }
            27 -> {
                val line = p1 as String
                val head = li.m_2.e0(line, ':', line)
                // The head is returned unless li.m_2.I reports true for it, in which case the
                // whole line is returned.
                if (!li.m_2.I(head)) head else line
            }
            28 -> { LineTransformer.transform(p1 as String) }
            else -> {
                val line = p1 as String
                li.m_2.e0(line, '?', line)
            }
        }
    }
}
