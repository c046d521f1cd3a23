package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

class KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {

    // MARK: - 伴生对象（端口、SysLib 标志、共享 Host）

    companion object {
        /**
         * Companion state is shared by every KLDNSManager instance. Host stays null until it is
         * assigned.
         */
        var host: String? = null
        /**
         * This is 0 until it is assigned.
         */
        var port: Int = 0
        private var useSysLib: Boolean = false
    }

    // MARK: - 上游传输类型（系统 / UDP / DoT / DoQ / DoH / DoH3）

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3;
    }

    // MARK: - 快照结构（KLDNSConfigurationSnapshot / KLDNSTimeoutEntry / KLDNSFailureMemo）

    data class KLDNSConfigurationSnapshot(
        val oriServers: List<String>,
        val tcpServices: List<String> = emptyList(),
        val dotServices: List<String>,
        val dohServices: List<String>,
        val doh3Services: List<String>,
        val doqServices: List<String>
    )

    // 待超时的单条任务：requestId 默认取 redirect 的上游 ID

    data class KLDNSTimeoutEntry(
        val startTime: Float,
        val redirect: KLLocalRedirect,
        val source: String,
        val transport: KLDNSUpstreamTransport,
        val host: String? = null,
        val port: Int = 0,
        val peerName: String? = null,
        val requestId: Int = redirect.upstreamId,
        val routeKey: String? = null
    )

    /**
     * The fields are mutable so a memo can be updated in place. Equality is by identity.
     */
    class KLDNSFailureMemo(
        var until: Float = 0.0f,
        var streak: Int = 0
    )

    data class KLDNSDoH3Target(
        val host: String,
        val port: Int,
        val peerName: String,
        val path: String?,
        val authority: String
    )

    /**
     * A when over this type must cover Direct, Policy and Reject. Only Policy holds per-instance
     * data.
     */
    sealed class KLDNSFollowRoute {
        object Direct : KLDNSFollowRoute()
        class Policy(val factory: KLAdapterFactory) : KLDNSFollowRoute()
        object Reject : KLDNSFollowRoute()
    }

    /**
     * This is a plain class, not a data class, so equals and hashCode compare identity, and only
     * toString is written out.
     */
    class KLDNSConfig(
        val oriServers: List<String>,
        val systemServers: List<String>,
        val ipv4Servers: List<String>,
        val ipv6Servers: List<String>,
        val proxiedServers: List<String>,
        val tcpServices: List<String>,
        val dotServices: List<String>,
        val dohServices: List<String>,
        val doh3Services: List<String>,
        val doqServices: List<String>,
        val useSysLib: Boolean,
        val directPool: KLDNSConfig,
        val directPoolEntries: List<String>,
        val proxyPool: KLDNSConfig,
        val proxyPoolEntries: List<String>,
        val fallbackPool: KLDNSConfig,
        val fallbackPoolEntries: List<String>,
        val overrideActive: Boolean,
        val overridePlainServers: List<String>,
        val overrideEncryptedServers: List<String>,
        val overrideEncryptedOff: Boolean
    ) {
        /**
         * Inside this class, useSysLib is the config's own constructor property, which shadows the
         * companion's private flag of the same name. The nested pools are printed through their
         * own toString.
         */
        override fun toString(): String =
            "KLDNSConfig(oriServers=$oriServers, systemServers=$systemServers, ipv4Servers=$ipv4Servers, " +
                "ipv6Servers=$ipv6Servers, proxiedServers=$proxiedServers, tcpServices=$tcpServices, " +
                "dotServices=$dotServices, dohServices=$dohServices, doh3Services=$doh3Services, " +
                "doqServices=$doqServices, useSysLib=$useSysLib, directPool=$directPool, " +
                "directPoolEntries=$directPoolEntries, proxyPool=$proxyPool, proxyPoolEntries=$proxyPoolEntries, " +
                "fallbackPool=$fallbackPool, fallbackPoolEntries=$fallbackPoolEntries, " +
                "overrideActive=$overrideActive, overridePlainServers=$overridePlainServers, " +
                "overrideEncryptedServers=$overrideEncryptedServers, overrideEncryptedOff=$overrideEncryptedOff)"
    }


}
