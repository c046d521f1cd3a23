package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

/**
 * DNS management.
 */
object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {

    /**
     * Object-level flag, separate from KLDNSConfig.useSysLib; starts false.
     */
    private var useSysLib: Boolean = false

    // -- DNS Script Outcome --

    /**
     * Outcome of a DNS script lookup: either server entries or resolved addresses.
     */
    sealed class DNSScriptOutcome {
        /** Server strings */
        class Servers(val entries: List<String>) : DNSScriptOutcome()
        /** Resolved addresses with their TTL */
        class Answer(val addresses: List<String>, val ttl: Int) : DNSScriptOutcome()
    }

    /** Cache entry for an ECH config with its expiry timestamp */
    data class ECHCacheEntry(val config: String?, val expiresAt: Long)

    // -- Configuration --

    data class KLDNSConfig(
        val oriServers: List<String> = emptyList(),
        val systemServers: List<String> = emptyList(),
        val ipv4Servers: List<String> = emptyList(),
        val ipv6Servers: List<String> = emptyList(),
        val proxiedServers: List<String> = emptyList(),
        val tcpServices: List<String> = emptyList(),
        val dotServices: List<String> = emptyList(),
        val dohServices: List<String> = emptyList(),
        val doh3Services: List<String> = emptyList(),
        val doqServices: List<String> = emptyList(),
        val useSysLib: Boolean = false,
        // Pool support
        val directPool: KLDNSConfig? = null,
        val directPoolEntries: List<String>? = null,
        val proxyPool: KLDNSConfig? = null,
        val proxyPoolEntries: List<String>? = null,
        val fallbackPool: KLDNSConfig? = null,
        val fallbackPoolEntries: List<String>? = null,
        // Explicit server override
        val overrideActive: Boolean = false,
        val overridePlainServers: List<String>? = null,
        val overrideEncryptedServers: List<String>? = null,
        val overrideEncryptedOff: Boolean = false
    ) {
        /**
         * Only the upstream lists and useSysLib count here; oriServers, systemServers, pool and
         * override fields never make this true on their own.
         */
        val hasUpstream: Boolean
            get() = ipv4Servers.isNotEmpty() || ipv6Servers.isNotEmpty() ||
                    proxiedServers.isNotEmpty() || tcpServices.isNotEmpty() ||
                    dotServices.isNotEmpty() || dohServices.isNotEmpty() ||
                    doh3Services.isNotEmpty() || doqServices.isNotEmpty() ||
                    useSysLib

        /**
         * Encrypted-tier endpoint names: host names of the DoT, DoQ, DoH and DoH3
         * servers, computed once on first access.
         */
        val encryptedEndpointNames: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            // With PUBLICATION, concurrent first reads may each run this block, but only one
            // result is kept. A linked set drops repeated names and keeps first-seen order: DoT,
            // then DoQ, then DoH/DoH3.
            val names = linkedSetOf<String>()
            for (server in dotServices) {
                // Entries for which encryptedEndpointNameOf returns null are skipped rather than
                // failing the whole set.
                encryptedEndpointNameOf(server, "tls://")?.let { names.add(it) }
            }
            for (server in doqServices) {
                encryptedEndpointNameOf(server, "quic://")?.let { names.add(it) }
            }
            for (server in dohServices + doh3Services) {
                encryptedEndpointNameOf(server, "https://")?.let { names.add(it) }
            }
            names
        }
    }

}
