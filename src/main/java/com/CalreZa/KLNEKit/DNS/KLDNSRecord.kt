/*
 * Holds one cached resolution for a domain: its addresses, the answering server, TTL and dates,
 * per-family and NXDOMAIN state, and recently failed addresses. returnIPsWith turns the address
 * list into a connection order, either pinning lastIP or moving addresses that failed recently to
 * the end. copy duplicates every field, with fresh Date, map and array instances. The dictionary
 * forms carry only a few fields, so anything else comes back at its default after
 * fromCOMDictionary.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.Date

class KLDNSRecord {
    var domain: String
    var ips: List<String>
    var lastIP: String? = null
    var isDoH: Boolean = false

    var dnsServer: String
    var ttl: Int
    var updateDate: Date
    var ipv4Expiry: Date? = null
    var ipv6Expiry: Date? = null

    var refreshDate: Date? = null
    var failureRefreshDate: Date? = null

    var noIPv4Until: Date? = null
    var noIPv6Until: Date? = null

    // IP literal -> time its connection attempt failed
    var failedIPs: Map<String, Date>? = null

    var nxdomain: Boolean = false
    var nxdomainExpire: Date? = null

    var soaRData: ByteArray? = null

    companion object {
        /**
         * Window, in seconds, during which a failed IP is placed behind the healthy ones.
         */
        const val FAILED_ADDRESS_LIFETIME_SECONDS = 60

        fun fromCOMDictionary(dic: Map<String, Any?>): KLDNSRecord {
            val result = KLDNSRecord()
            result.domain = dic["domain"] as? String ?: ""
            // A missing or non-list value becomes an empty list; otherwise the list is copied.
            result.ips = (dic["ips"] as? List<String>)?.toList() ?: emptyList()
            result.dnsServer = dic["dns_server"] as? String ?: ""
            result.ttl = (dic["ttl"] as? Number)?.toInt() ?: 0
            (dic["update_date"] as? Number)?.toLong()?.let { result.updateDate = Date(it) }

            // updateDate keeps the constructor's current time unless update_date held a Number,
            // which is read as epoch milliseconds.
            result.lastIP = dic["last_ip"] as? String
            result.isDoH = dic["is_doh"] as? Boolean ?: false
            return result
        }
    }

    constructor() {
        this.domain = ""; this.ips = emptyList()
        this.dnsServer = ""; this.ttl = 0; this.updateDate = Date()
    }

    fun copy(): KLDNSRecord {
        val result = KLDNSRecord()
        result.domain = this.domain
        result.ips = this.ips.toList()
        result.lastIP = this.lastIP
        result.dnsServer = this.dnsServer
        result.ttl = this.ttl
        // Dates, the failedIPs map and soaRData are recreated, so mutating the copy's Date objects
        // or array leaves the original untouched.
        result.updateDate = Date(this.updateDate.time)
        result.ipv4Expiry = this.ipv4Expiry?.let { Date(it.time) }
        result.ipv6Expiry = this.ipv6Expiry?.let { Date(it.time) }
        result.refreshDate = this.refreshDate?.let { Date(it.time) }
        result.failureRefreshDate = this.failureRefreshDate?.let { Date(it.time) }
        result.isDoH = this.isDoH
        result.noIPv4Until = this.noIPv4Until?.let { Date(it.time) }
        result.noIPv6Until = this.noIPv6Until?.let { Date(it.time) }
        result.failedIPs = this.failedIPs?.toMap()
        result.nxdomain = this.nxdomain
        result.nxdomainExpire = this.nxdomainExpire?.let { Date(it.time) }
        result.soaRData = this.soaRData?.copyOf()
        return result
    }

    fun getRecordType(): KLDNSRecordType {
        if (this.ips.any { KLUtils.isIPv4(it) }) {
            // Having both families gives All. An empty list, or one with neither kind, ends at
            // Unknown.
            return if (this.ips.any { KLUtils.isIPv6(it) }) KLDNSRecordType.All else KLDNSRecordType.IPv4
        }
        if (this.ips.any { KLUtils.isIPv6(it) }) return KLDNSRecordType.IPv6
        return KLDNSRecordType.Unknown
    }

    /// Whether `ip` belongs to the requested address family.
    private fun isWanted(addressFamily: KLDNSRecordType, ip: String): Boolean {
        // All, Unknown and any other value accept every address.
        return when (addressFamily) {
            KLDNSRecordType.IPv4 -> KLUtils.isIPv4(ip)
            KLDNSRecordType.IPv6 -> KLUtils.isIPv6(ip)
            else -> true
        }
    }

    /** IP addresses ordered for a connection attempt. IPs that failed recently
     *  keep their order but come after the healthy ones. */
    fun returnIPsWith(addressFamily: KLDNSRecordType, prioritizeLastIP: Boolean = false): List<String> {
        val ips = this.ips
        val lastIP = if (prioritizeLastIP) this.lastIP else null
        val failedIPs = this.failedIPs
        // Pinning needs prioritizeLastIP, a non-empty lastIP of the wanted family, and that lastIP
        // still present in ips. It is then returned alone, and the failure history is not
        // consulted.
        if (lastIP != null && lastIP.isNotEmpty()) {
            // A pinned IP is only used while the current record still lists it.
            if (isWanted(addressFamily, lastIP) && ips.contains(lastIP)) return listOf(lastIP)
        }
        val now = System.currentTimeMillis()
        val healthy = ArrayList<String>(ips.size)
        val failedOnly = mutableListOf<String>()
        for (ip in ips) {
            if (!isWanted(addressFamily, ip)) continue
            val failedAt = failedIPs?.get(ip)
            // FAILED_ADDRESS_LIFETIME_SECONDS is in seconds, the timestamps in milliseconds.
            if (failedAt != null && (now - failedAt.time) < FAILED_ADDRESS_LIFETIME_SECONDS * 1000L) {
                failedOnly.add(ip)
            } else {
                healthy.add(ip)
            }
        }
        // Both lists keep the order of ips, so the result is a stable partition.
        healthy.addAll(failedOnly)
        return healthy
    }

    /**
     * update_date is stored as epoch milliseconds, the form fromCOMDictionary reads back into a
     * Date.
     */
    fun toCOMDictionary(): Map<String, Any?> {
        return mapOf(
            "domain" to this.domain,
            "ips" to this.ips,
            "dns_server" to this.dnsServer,
            "ttl" to this.ttl,
            "update_date" to this.updateDate.time,
            "last_ip" to this.lastIP,
            "is_doh" to this.isDoH
        )
    }

    /**
     * Uses different keys from toCOMDictionary ("dns" rather than "dns_server") and adds an empty
     * comment. lastIP and isDoH are not included.
     */
    fun toObjCComDictionary(): Map<String, Any> {
        return mapOf(
            "domain" to this.domain,
            "ips" to this.ips,
            "dns" to this.dnsServer,
            "ttl" to maxOf((this.updateDate.time - System.currentTimeMillis()) / 1000, 0L).toInt(),
            "comment" to ""
        )
    }
}
