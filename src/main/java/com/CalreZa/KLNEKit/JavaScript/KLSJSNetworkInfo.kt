/*
 * Takes a snapshot of network state (DNS servers, Wi-Fi identity, primary IPv4 and IPv6 addresses,
 * default gateway and cellular radio) and turns it into JSON. Each constructor default calls a
 * companion helper, so a default instance samples the system once, when it is built, and toJSON
 * only serializes the stored fields with Gson. Every helper wraps its system query in runCatching,
 * so a failure gives empty or null values instead of throwing.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import java.io.File

/**
 * `$network.info()`.
 *
 * Keys: `dns`, `wifi`, `v4`, `v6`, `cellularData`, `primaryRouter`.
 * Every value defaults to the current system state.
 */
data class KLSJSNetworkInfo(
    val dns: List<String> = currentDNS(),
    val wifi: Map<String, Any?> = currentWifi(),
    val v4: Map<String, Any?> = currentAddresses(false),
    val v6: Map<String, Any?> = currentAddresses(true),
    val primaryRouter: String? = currentPrimaryRouter(),
    val cellularData: Map<String, Any?> = currentCellularData()
) {

    fun toJSON(): String {
        return infoJSON.toJson(
            mapOf(
                "dns" to dns,
                "wifi" to wifi,
                "v4" to v4,
                "v6" to v6,
                "primaryRouter" to primaryRouter,
                "cellularData" to cellularData
            )
        )
    }

    companion object {
        private val infoJSON = com.google.gson.Gson()

        fun currentDNS(): List<String> = currentDNS(File("/etc/resolv.conf"))

        /**
         * Uses the system DNS servers when available; otherwise reads the
         * `nameserver` entries from the first 64 lines of [resolvConf].
         */
        internal fun currentDNS(resolvConf: File): List<String> {
            // The library result wins only when it is non-empty; an exception or an empty list
            // falls through to parsing the file.
            val fromLibrary = runCatching { KLSystemNetworkManager.systemDNSServers() }.getOrNull().orEmpty()
            if (fromLibrary.isNotEmpty()) return fromLibrary
            if (!resolvConf.isFile) return emptyList()
            return runCatching {
                resolvConf.useLines { lines ->
                    lines.take(64).mapNotNull { raw ->
                        // Strip `#` and `;` comments, then expect "nameserver <ip>".
                        val withoutHash = raw.substringBefore('#', raw)
                        val line = withoutHash.substringBefore(';', withoutHash)
                        // The split is on single spaces or tabs, so two spaces after "nameserver"
                        // give an empty second part, and the line is dropped by the check below.
                        val parts = line.trim().split(' ', '\t')
                        val ip = parts.getOrNull(1)
                        if (ip != null && parts.first() == "nameserver" && ip.isNotEmpty()) ip else null
                    }.toList()
                }
            }.getOrDefault(emptyList())
        }

        fun currentWifi(): Map<String, Any?> {
            val id = runCatching { KLSystemNetworkManager.currentIdentity() }.getOrNull()
            // Both branches return the same two keys, so callers always see "ssid" (empty when not
            // on Wi-Fi or the lookup failed) and "bssid" (null then).
            if (id?.onWifi != true) return mapOf("ssid" to "", "bssid" to null)
            val ssid = id.SSID ?: ""
            return mapOf("ssid" to ssid, "bssid" to id.BSSID)
        }

        fun currentAddresses(forV6: Boolean): Map<String, Any?> {
            val candidates = runCatching { KLSystemNetwork.networkInterfaces() }.getOrElse { emptyList() }
            // Picks the first interface in enumeration order that is up, has an address, and is
            // neither link-local nor TUN; with no match the address is null.
            val primary = candidates.firstOrNull {
                it.isIPv6 == forV6 &&
                    it.isUP &&
                    it.ip.isNotEmpty() &&
                    !it.isLinkLocal &&
                    !it.isTUN
            }?.ip
            // This is a separate gateway query from the primaryRouter field's default, so the two
            // values can differ if the network changes between calls.
            val router = if (forV6) null else currentPrimaryRouter()
            return mapOf("primaryAddress" to primary, "primaryRouter" to router)
        }

        fun currentPrimaryRouter(): String? =
            runCatching { KLSystemNetwork.physicalDefaultGatewayIPv4() }.getOrNull()

        fun currentCellularData(): Map<String, Any?> {
            val id = runCatching { KLSystemNetworkManager.currentIdentity() }.getOrNull()
            val radio = id?.cellularType
            // "carrier" is always null; "radio" is null when the identity lookup fails.
            return mapOf("radio" to radio, "carrier" to null as String?)
        }
    }
}
