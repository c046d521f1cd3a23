/*
 * Packs a target, an integer opcode and an argument into one callable. When invoked, it casts both
 * objects to the types that opcode expects and runs the matching routine, so one class carries
 * many unrelated deferred tasks. Opcodes 0 to 14 forward to static helpers of the DNS, QUIC,
 * scripting, tunnel and UDP flow classes. The remaining opcodes work inline: name maps, scope
 * lookup, service start, notification text, clipboard copies, settings migration and an upload
 * accept loop. Opcode 23 creates a new opcode 22 instance for each accepted client, and a wrong
 * pairing of opcode and argument types fails with a ClassCastException only when invoked.
 */
package com.CalreZa.KLNEKit.DNS.Service

import android.content.Context
import android.content.Intent
import b7.f0_2
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.CalreZa.KLNEKit.JavaScript.KLSJSHTTPClient
import com.CalreZa.KLNEKit.Manager.KLRuleTableChange
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.ProxySocket.KLSocks5ProxySocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime
import com.google.android.gms.internal.measurement.f2_2
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import dj.h_2
import app.ui3.b7_2
import app.ui3.rb_2
import app.ui3.u8_2
import f2.i1_2
import app.vpn2.VpnStartRequest
import app.upload.UploadServer
import app.chute.core.GeoIpSource
import app.chute.core.TrafficStats
import app.dashboard.DnsRecord
import app.dashboard.FilterOption
import app.dashboard.LogEntry
import app.collections.m_2
import app.collections.z_2
import u0.s1_2
import u0.v0_2
import u0.x1_2
import zi.d
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Holds no state besides the three constructor values, so each instance describes exactly one call
 * and can be invoked again with the same inputs.
 */
class DispatchCallable(
    val target: Any,
    val opcode: Int,
    val argument: Any,
) : di.a_2<Any?> {
    /**
     * Returns whatever the chosen branch yields: a helper's result, a map, a collection, a string
     * or a connection, or Unit for branches that only act.
     */
    override fun invoke(): Any? {
        return when (opcode) {
            0 -> KLDNSQUICServer.handleQuicSocket(target as KLDNSQUICServer, argument as KLQUICSocket)
            1 -> KLDNSUDPServer.handleSocketError(target as KLUDPSocket, argument as Error)
            2 -> KLSJSEngine.runClearContexts(target as List<KLSJSEngine>, argument as KLSJSEngine)
            3 -> KLSJSHTTPClient.finishPendingAsync(target as KLSJSHTTPClient, argument as String)
            4 -> KLHTTP3Client.handleQuicSocket(target as KLHTTP3Client, argument as KLQUICSocket)
            5 -> KLHTTP3Client.handleCallback(target as KLHTTP3Client, argument as di.e_2<*, *>)
            6 -> KLSocks5ProxySocket.handleUpstreamSocket(target as KLSocks5ProxySocket, argument as KLTCPBaseSocket)
            7 -> KLLwIPTUNBackend.handlePacket(target as KLLwIPTUNBackend, argument as ByteArray)
            // Target and argument swap roles here: the tunnel comes from argument and the weak
            // reference from target, so whoever builds this opcode must pass them in that order.
            8 -> KLTunnel.handleTunnelReference(argument as KLTunnel, target as WeakReference<KLTunnel>)
            9 -> KLTunnel.handleAdapterFactory(target as KLTunnel, argument as KLAdapterFactory)
            10 -> KLTunnel.handleConnectSession(target as KLTunnel, argument as KLConnectSession)
            11 -> KLTunnel.handleRuleTableChange(target as KLTunnel, argument as KLRuleTableChange)
            12 -> KLUDPFlowStore.handleFlowKey(target as KLUDPFlowStore, argument as KLUDPFlowKey)
            13 -> KLUDPFlowStore.handleFlowKeys(target as KLUDPFlowStore, argument as ArrayList<KLUDPFlowKey>)
            14 -> KLLwIPContextRuntime.handleLease(target as KLLwIPContextRuntime, argument as KLLwIPContextRuntime.Lease)
            15 -> {
                // Maps every alternative name of each element to that element's index.
                val descriptor = target as d
                val jsonCodec = argument as cj.b_2
                val result = LinkedHashMap<String, Int>()
                dj.i.e(jsonCodec, descriptor)
                val n = descriptor.f()
                for (j in 0 until n) {
                    val anns = descriptor.h(j).filterIsInstance<cj.e_2>()
                    // Only the first cj.e_2 annotation picked by m_2.e0 is read, and an element
                    // whose annotation gives no names adds nothing to the map.
                    val nameSpec = (m_2.e0(anns) as cj.e_2?)?.names
                    if (nameSpec != null) {
                        for (name in nameSpec) {
                            val type = if (descriptor.e() == zi.e_2.d) "enum value" else "property"
                            // Any name claimed twice throws, even when the same element lists it
                            // twice. For example, if element 3 reuses a name stored for element 1,
                            // the message names both elements, taking the earlier one's index from
                            // the map.
                            if (result.containsKey(name)) {
                                throw h_2(
                                    "The suggested name '$name' for $type ${descriptor.g(j)} is already one of the names for $type " +
                                        "${descriptor.g((z_2.e(name, result) as Number).toInt())} in $descriptor"
                                )
                            }
                            result[name] = j
                        }
                    }
                }
                // An empty result returns the shared empty map instead of the mutable one built
                // above.
                if (result.isEmpty()) emptyMap<String, Int>() else result
            }
            16 -> {
                // Finds the group or slot holding the given scope and collects the scopes recorded under it.
                val c = (target as f1.b_2).a
                val cVar = c.c
                var recomposeScopesOrEmpty: Collection<*> = emptyList<Any?>()
                // When the flag C is false the search is skipped and the branch returns the empty
                // list.
                if (c.C) {
                    var d: f1.g_2? = null
                    val e = cVar.d()
                    try {
                        var f = 0
                        // Walks indices from 0 up to cVar.b. At each index it first tests the
                        // single entry from r(f) when p(f) holds, then the h entries from l(f, i).
                        // It stops at the first entry that is the argument itself or an s1_2 whose
                        // field a is the argument.
                        loop@ while (f < cVar.b) {
                            if (e.p(f)) {
                                val anchor = e.r(f)
                                if (anchor === argument || (anchor as? s1_2)?.a === argument) {
                                    // A match on the first test records a null second value; a
                                    // match in the inner loop records its position i instead.
                                    d = f1.g_2(f, null)
                                    break@loop
                                }
                            }
                            val startFrame = e.b
                            val key = x1_2.c(f, startFrame)
                            val next = f + 1
                            // h is the entry count for index f: the frame value at next * 5 + 4,
                            // or e.d for the last index, minus key. For example, key 10 and a next
                            // value of 13 give 3 entries, so i runs from 0 to 2.
                            val h = (if (next < e.c) startFrame[next * 5 + 4] else e.d) - key
                            for (i in 0 until h) {
                                val anchor2 = e.l(f, i)
                                if (anchor2 === argument || (anchor2 as? s1_2)?.a === argument) {
                                    d = f1.g_2(f, Integer.valueOf(i))
                                    break@loop
                                }
                            }
                            f = next
                        }
                    } finally {
                        // g() runs in finally, so it is called on the break path and on any
                        // exception from the walk.
                        e.g()
                    }
                    if (d != null) {
                        val groupIndex = d.a
                        val parentIndex = d.b
                        // C is checked again before the second reader is opened. If it has become
                        // false, the collection stays empty and is still combined with c.G().
                        if (c.C) {
                            val e2 = cVar.d()
                            try {
                                recomposeScopesOrEmpty = u8_2.d(e2, groupIndex, parentIndex)
                            } finally {
                                e2.g()
                            }
                        }
                        // Once a match was found, the branch returns the result of m_2.Z over the
                        // found scopes and c.G().
                        recomposeScopesOrEmpty = m_2.Z(recomposeScopesOrEmpty, c.G())
                    }
                }
                recomposeScopesOrEmpty
            }
            17 -> {
                val service = target as ChuteLocalProxyService
                val intent = argument as VpnStartRequest
                // Only the request's announceMissingSsidAccess flag is passed on, and the branch
                // returns Unit whatever startProxy does.
                service.startProxy(intent.announceMissingSsidAccess)
                Unit
            }
            18 -> {
                val service = target as ChuteLocalProxyService
                service.buildNotificationText(argument as TrafficStats)
            }
            19 -> {
                val service = target as ChuteVpnService
                val intent = argument as VpnStartRequest
                service.startVpn(intent.announceMissingSsidAccess)
                Unit
            }
            20 -> {
                val service = target as ChuteVpnService
                val stats = argument as TrafficStats
                // Traffic figures are shown unless the preference is stored as false; then the
                // fixed running text is returned. Speeds use formatTraffic with true and totals
                // with false.
                if (!service.settings.prefs.getBoolean("notification_shows_traffic", true)) {
                    service.getString(R.string.notif_vpn_running_text)
                } else {
                    service.getString(
                        R.string.notif_traffic_format,
                        ChuteVpnService.formatTraffic(stats.uploadSpeed, true),
                        ChuteVpnService.formatTraffic(stats.downloadSpeed, true),
                        ChuteVpnService.formatTraffic(stats.uploadTotal, false),
                        ChuteVpnService.formatTraffic(stats.downloadTotal, false),
                    )
                }
            }
            21 -> (target as li.k_2).b(argument as CharSequence)
            22 -> {
                val socket = target as Socket
                val server = argument as UploadServer
                // use closes the client socket after handleClient returns or throws.
                socket.use { server.handleClient(it) }
                Unit
            }
            23 -> {
                val server = target as UploadServer
                val serverSocket = argument as ServerSocket
                val running = server.running
                while (running.get()) {
                    // The loop ends when running is cleared or accept throws, for example because
                    // the server socket was closed. Each client becomes a new opcode 22 task, with
                    // the socket as target and the server as argument, passed to rb_2.c.
                    val client = runCatching { serverSocket.accept() }.getOrNull() ?: break
                    rb_2.c("ChuteWifiUploadRequest", DispatchCallable(client, 22, server))
                }
                // running is cleared on exit as well, so a loop stopped by an accept failure also
                // reads as stopped.
                running.set(false)
                Unit
            }
            24 -> {
                // Copies the legacy settings once, then opens the configured or default download URL.
                val context = target as Context
                val feature = argument as GeoIpSource
                val applicationContext = context.applicationContext
                val prefs = applicationContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
                // Migration runs once: the marker is written in both branches, so later calls go
                // straight to the URL choice.
                if (!prefs.getBoolean("migrated_from_legacy_settings", false)) {
                    val legacyPrefs = applicationContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
                    if (legacyPrefs.all.isNotEmpty()) {
                        val editor = prefs.edit()
                        for ((key, value) in legacyPrefs.all) {
                            // Keys already in the new settings keep their values. String sets keep
                            // only their String members, and values of any other type are not
                            // copied.
                            if (!prefs.contains(key)) {
                                when (value) {
                                    is String -> editor.putString(key, value)
                                    is Set<*> -> editor.putStringSet(
                                        key,
                                        m_2.r0(value.filterIsInstance<String>()),
                                    )
                                    is Int -> editor.putInt(key, value)
                                    is Long -> editor.putLong(key, value)
                                    is Float -> editor.putFloat(key, value)
                                    is Boolean -> editor.putBoolean(key, value)
                                }
                            }
                        }
                        editor.putBoolean("migrated_from_legacy_settings", true).apply()
                    } else {
                        a6.m_2.u(prefs, "migrated_from_legacy_settings", true)
                    }
                }
                // Ordinal 0 reads the GeoIP custom URL and ordinal 1 the ASN one; any other
                // ordinal throws f0_2.
                val u: String = when (feature.ordinal) {
                    0 -> {
                        prefs.getString("geoip_custom_url", "") ?: ""
                    }
                    1 -> {
                        prefs.getString("ipasn_custom_url", "") ?: ""
                    }
                    else -> throw f0_2(false, 10)
                }
                // When li.m_2.I accepts the stored text, the feature's defaultUrl is used instead.
                val link = if (li.m_2.I(u)) {
                    feature.defaultUrl
                } else {
                    u
                }
                // This only creates the connection object and sends no request. A malformed link
                // throws MalformedURLException from the URL constructor.
                URL(link).openConnection() as HttpURLConnection
            }
            25 -> {
                (target as di.c_2<DnsRecord, Any?>).invoke(argument as DnsRecord)
                Unit
            }
            26 -> {
                val clipboard = target as i1_2
                val item = argument as DnsRecord
                (clipboard as f2.j).b(p2.g_2(f2_2.m(item.domain, " ", item.value)))
                Unit
            }
            27 -> {
                val context = target as Context
                (argument as v0_2<Any?>).value = null
                b7_2.e(context, Intent(context, LicenseActivity::class.java))
                Unit
            }
            28 -> {
                val clipboard = target as i1_2
                val item = argument as LogEntry
                (clipboard as f2.j).b(p2.g_2(item.raw))
                Unit
            }
            else -> {
                (target as v0_2<Any?>).value = argument as FilterOption
                Unit
            }
        }
    }
}
