package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import di.a_2
import di.g_2
import java.util.Base64
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.random.Random

object KLDNSManager :
    KLUDPListenerDelegate,
    KLTimerDelegate,
    KLDNSServerDelegate,
    KLNotificationDelegate {
    private var alwaysRealIPs: List<Regex> = emptyList()
    internal var host: String? = null
    var cacheSize: Int = 200
        set(value) {
            // The platform gate may clamp the requested size.
            val cap = KLPlatformGate.dnsRecordCacheSizeForRequested(value)
            if (cap != value) {
                KLLogNotify { "dnsRecordCacheSize $value clamped to $cap on this platform's constraint class" }
            }
            // The stored size is the clamped value, so reading cacheSize can return a different
            // number than was assigned.
            field = cap
        }
    @Volatile var allowDNSSVCB: Boolean = false
    @Volatile private var dnsConfig: KLDNSConfig = KLDNSConfig()
    private val ruleLock = Object()
    private val hosts: MutableList<KLHost> = ArrayList()
    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap()
    private val recordLock = Object()
    private val echConfigCache: HashMap<String, ECHCacheEntry> = HashMap()
    private val echWaiters: HashMap<String, MutableList<(String?) -> Unit>> = HashMap()
    private val echConfigCacheLock = Object()
    internal var dnsServerStoppedHookForTesting: a_2? = null
    @Volatile private var encryptedDNSSkipCertVerification: Boolean = false

    fun queryPolicyServer(domain: String, complete: g_2) {
        this.query(domain, KLDNSRecordType.All, KLDNSUpstreamRole.ProxyServer, complete)
    }


    fun queryECHConfigForDomain(domain: String, complete: (String?) -> Unit) {
        // Trimming, dropping the trailing dot and lowercasing make "Example.COM." and
        // "example.com" share one cache entry and one waiter list.
        val name = domain.trim().removeSuffix(".").lowercase()
        if (name.isEmpty()) {
            complete(null)
            return
        }

        // Concurrent lookups for the same name wait on the first one.
        val cached = synchronized(this.echConfigCacheLock) {
            var entry = this.echConfigCache[name]
            if (entry == null || entry.expiresAt <= System.currentTimeMillis()) {
                this.echConfigCache.remove(name)
                val waiters = this.echWaiters[name]
                if (waiters != null) {
                    waiters.add(complete)
                    return
                }
                // This call becomes the one that performs the lookup. Every exit path below,
                // including the catch, calls finishECHLookup for this name.
                this.echWaiters[name] = mutableListOf(complete)
                entry = null
            }
            entry
        }
        if (cached != null) {
            complete(cached.config)
            return
        }

        try {
            val question = KLDNSQuestion().also {
                it.qname = name
                // Type 65 is the HTTPS record and class 1 is IN.
                it.qtype = 65
                it.qclass = 1
            }

            // EDNS(0) OPT record: root name, type 41, UDP payload size 4096,
            // extended RCODE and flags, empty RDATA.
            val opt = byteArrayOf(0) +
                KLUtils.byteFromUint16(41) +
                KLUtils.byteFromUint16(4096) +
                byteArrayOf(0, 0, 0, 0) +
                KLUtils.byteFromUint16(0)


            // Header: random ID, RD flag, one question, one additional record.
            val payload = Random.nextBytes(ByteArray(2)) +
                KLUtils.byteFromUint16(256) +
                KLUtils.byteFromUint16(1) +
                KLUtils.byteFromUint16(0) +
                KLUtils.byteFromUint16(0) +
                KLUtils.byteFromUint16(1) +
                question.toData() +
                opt


            // Resolvers come from echDoHServicesFor(), else the general
            // dohServices, else cloudflare.
            val services = echDoHServicesFor(name) ?: dnsConfig.dohServices.ifEmpty { listOf("cloudflare") }

            // The first entry that is not H3 and that the policy route allows is used.
            val resolver = services.firstNotNullOfOrNull { candidate ->
                val options = parseUpstreamEntry(candidate)
                if (options.entry.isEmpty()) {
                    return@firstNotNullOfOrNull null
                }
                // H3 entries are always skipped here, even when they appear first.
                if (options.useH3) {
                    KLLogDeveloper { "H3 ECH DoH lookups are not used for $name: ${options.entry}" }
                    return@firstNotNullOfOrNull null
                }
                val (ok, policyRoute) = dohUpstreamRoute(candidate, name)
                if (!ok) {
                    KLLogDeveloper { "blocked ECH DoH upstream for $name by proxy-route policy: ${options.entry}" }
                    return@firstNotNullOfOrNull null
                }
                candidate to policyRoute
            }
            if (resolver == null) {
                KLLogNotify { "No usable non-UDP ECH DOH service for $name" }
                this.finishECHLookup(name, null, 0, false)
                return
            }
            val (responseService, responsePolicyRoute) = resolver
            val parsedResponse = parseUpstreamEntry(responseService)
            // A policy transport is built only when dohUpstreamRoute returned a route. Otherwise
            // the query goes direct.
            val response = if (responsePolicyRoute != null) dohPolicyTransport(responsePolicyRoute) else null
            KLDoHUtils.query(
                parsedResponse.entry,
                payload,
                response,
                parsedResponse.skipCertVerify || (responsePolicyRoute != null && this.encryptedDNSSkipCertVerification),
            ) { result ->
                fun readUint8(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff

                // A DNS header is 12 bytes, and bit 0x80 of byte 2 is the QR flag that marks a
                // response.
                fun isResponse(bytes: ByteArray) = bytes.isNotEmpty() &&
                        bytes.size >= 12 &&
                        (readUint8(bytes, 2) and 0x80) == 0x80


                fun readUint16(bytes: ByteArray, index: Int): Int? {
                    // Both bytes must be in range. With a 12-byte buffer, index 11 gives null.
                    if (index < 0 || index + 1 >= bytes.size) {
                        return null
                    }

                    return (readUint8(bytes, index) shl 8) + readUint8(bytes, index + 1)
                }


                val data = result.getOrNull()
                if (data == null || !isResponse(data)) {
                    KLLogWarning { "ECH DoH returned no usable ECH config for $name, error = ${result.exceptionOrNull()}" }
                    this@KLDNSManager.finishECHLookup(name, null, 0, false)
                    return@query
                }


                // The question section starts right after the 12-byte header.
                var cursor = 12
                val qdCount = readUint16(data, 4)
                val anCount = readUint16(data, 6)
                if (qdCount == null || anCount == null) {
                    this@KLDNSManager.finishECHLookup(name, null, 0, false)
                    return@query
                }

                // Skip the question section.
                repeat(qdCount) {
                    while (cursor < data.size) {
                        val len = readUint8(data, cursor)
                        if (len == 0) {
                            cursor += 1
                            break
                        } else if ((len and 0xc0) == 0xc0) {
                            cursor += 2
                            break
                        } else {
                            cursor += 1 + len
                        }
                    }
                    // Skips the 2-byte QTYPE and the 2-byte QCLASS that follow the name.
                    cursor += 4
                }


                // Reads a (possibly compressed) name; returns it and the offset after it.
                fun readName(at: Int): Pair<String, Int> {
                    val labels = mutableListOf<String>()
                    var index = at
                    while (index < data.size) {
                        val len = readUint8(data, index)
                        if (len == 0) {
                            return labels.joinToString(".") to index + 1
                        }

                        if ((len and 0xc0) == 0xc0) {
                            if (index + 1 >= data.size) {
                                return labels.joinToString(".") to index + 2
                            }

                            // The pointer is the low 14 bits of the two bytes. For example, 0xC0
                            // 0x0C points to offset 12, the first question name.
                            val pointer = ((len and 0x3f) shl 8) + readUint8(data, index + 1)
                            val (suffix, _) = readName(pointer)
                            if (suffix.isNotEmpty()) {
                                labels += suffix
                            }

                            return labels.joinToString(".") to index + 2
                        }

                        // If a label runs past the buffer, reading stops and the labels gathered
                        // so far are returned.
                        if (index + 1 + len > data.size) {
                            return labels.joinToString(".") to index + 1
                        }

                        labels.add(
                            data.slice(index + 1 until index + 1 + len).toByteArray().decodeToString()
                        )
                        index += 1 + len
                    }

                    return labels.joinToString(".") to index
                }


                var offset = cursor
                val matchedAliases = mutableSetOf(name)
                var answers = anCount
                // After the owner name, each answer has 10 fixed bytes: type (2), class (2), TTL
                // (4) and RDLENGTH (2). That is why RDLENGTH is read at next + 8.
                while (answers-- > 0 && offset + 10 <= data.size) {
                    val (answerName, next) = readName(offset)

                    val type = readUint16(data, next)
                    val rdlength = readUint16(data, next + 8)
                    val rdataOffset = next + 10
                    if (type == null || rdlength == null || rdataOffset + rdlength > data.size) {
                        break
                    }

                    val normalizedAnswerName = answerName.lowercase().removeSuffix(".")
                    // Only records owned by the queried name, or by a TargetName collected from an
                    // earlier matched HTTPS record, are examined. An alias target is followed only
                    // if its record appears later in the answer section.
                    if (normalizedAnswerName !in matchedAliases) {
                        offset = rdataOffset + rdlength
                        continue
                    }
                    if (type == 65) {
                        // HTTPS RDATA: 2-byte SvcPriority, then the TargetName,
                        // then the SvcParams.
                        var valueOffset = rdataOffset
                        valueOffset += 2
                        val targetNameResult = readName(valueOffset)
                        val targetName = targetNameResult.first
                        val targetNameLength = targetNameResult.second
                        valueOffset = targetNameLength
                        // An empty TargetName, the root, refers to the record's own owner name.
                        if (targetName.isEmpty()) {
                            matchedAliases += normalizedAnswerName
                        } else {
                            matchedAliases.add(targetName.lowercase().removeSuffix("."))
                        }

                        // Walk only this record's SvcParams; key 5 is ech.
                        val limit = rdataOffset + rdlength
                        // SvcParams are read only up to the end of this record's RDATA, so a bad
                        // length cannot run into the next answer.
                        while (valueOffset + 4 <= limit) {
                            val key = readUint16(data, valueOffset)
                            val len = readUint16(data, valueOffset + 2)
                            if (key == null || len == null || valueOffset + 4 + len > limit) {
                                valueOffset = limit
                                break
                            }
                            if (key != 5) {
                                valueOffset += 4 + len
                                continue
                            }
                            val configs = mutableListOf<ByteArray>()
                            var configOffset = valueOffset + 4
                            val end = configOffset + len
                            // Each entry is read with a 4-byte header whose last two bytes give
                            // the content length. The stored slice includes the header.
                            while (configOffset + 4 <= end) {
                                val contentLength = readUint16(data, configOffset + 2)
                                if (contentLength == null ||
                                    configOffset + 4 + contentLength > end
                                ) {
                                    configOffset = end
                                    break
                                }
                                configs += data.slice(configOffset until configOffset + 4 + contentLength).toByteArray()
                                configOffset += 4 + contentLength
                            }
                            // The entries must fill the value exactly. Any leftover or overrun
                            // marks the whole list as invalid.
                            if (configOffset != end) {
                                KLLogWarning { "ECH DoH returned an invalid ECHConfigList for $name" }
                                valueOffset = limit
                                break
                            }
                            if (configs.isEmpty()) {
                                KLLogNotify { "ECH DoH returned no usable ECHConfig for $name" }
                                valueOffset = limit
                                break
                            }
                            this@KLDNSManager.finishECHLookup(
                                name,
                                Base64.getEncoder().encodeToString(data.copyOfRange(valueOffset + 4, end)),
                                300,
                                true
                            )
                            return@query
                        }
                        // Whatever the SvcParams held, parsing continues after this record's
                        // RDATA.
                        offset = limit
                    } else {
                        offset = rdataOffset + rdlength
                    }
                }


                // No matching ech param was found, so the lookup finishes without a config.
                this@KLDNSManager.finishECHLookup(name, null, 0, false)
            }
        } catch (error: Exception) {
            KLLogWarning { "ECH DoH lookup for $name failed: $error" }
            this.finishECHLookup(name, null, 0, false)
        }
    }

    // MARK: KLNotificationDelegate

    override fun receiveNotification(key: String, info: Map<String, Any>) {
        if (key == "KLPhysicalEgressChangedNotification") {
            this.networkChanged()
        } else if (key == "KLNetworkIdentityChangedNotification") {
            // identity is null when the key is missing or the value is not a KLNetworkIdentity.
            this.networkIdentityChanged(info["identity"] as? KLNetworkIdentity)
        }
    }


    fun recordsSnapshot(): Map<String, Map<String, Any>> {
        val snapshot = LinkedHashMap<String, Map<String, Any>>()
        synchronized(this.recordLock) {
            for ((domain, record) in this.records) {
                // Copies are taken under recordLock, so the snapshot is consistent and is detached
                // from later changes.
                snapshot[domain] = record.copy().toCOMDictionary()
            }
        }
        return snapshot
    }

    // MARK: KLDNSManager API (Host)
    fun scriptHostCount(): Int {
        return synchronized(this.ruleLock) {
            this.hosts.count { it.type == KLHostType.Script }
        }
    }

    fun replaceHosts(newHosts: Collection<KLHost>) {
        val replacement = newHosts.toList()
        KLLogNotify { "(replaceHosts) replacing current domain items" }

        // The host list is swapped and published under ruleLock. The cache purge and prefetch run
        // after the lock is released.
        val before = synchronized(this.ruleLock) {
            val previous = this.hosts.toList()
            this.hosts.clear()
            this.hosts.addAll(replacement)
            this.publishRulesLocked()
            previous
        }

        // Hosts are removed by list difference. A cached record mapped by a host that survives the
        // replacement stays cached.
        this.dropCachedRecordsMappedBy(before - replacement)
        this.forgetFailedLookups()

        // Prefetch the alias targets of the new hosts.
        this.warmAliasTargetsOf(replacement)
    }

    fun removeHosts(ownedHosts: Collection<KLHost>) {
        if (ownedHosts.isEmpty()) {
            return
        }

        // Hosts are matched by identity, not by equality.
        val owned = ownedHosts.toList()
        val removed = synchronized(this.ruleLock) {
            val matched = this.hosts.filter { host ->
                owned.any { it === host }
            }
            if (matched.isNotEmpty()) {
                this.hosts.removeAll { it in matched }
                this.publishRulesLocked()
            }
            matched
        }

        if (removed.isNotEmpty()) {
            this.dropCachedRecordsMappedBy(removed)
            this.forgetFailedLookups()
        }
    }

    fun removeAllHost() {
        KLLogNotify { "(removeAllHost) will remove all domain items" }

        val removed = synchronized(this.ruleLock) {
            val previous = this.hosts.toList()
            this.hosts.clear()
            this.publishRulesLocked()
            previous
        }
        this.dropCachedRecordsMappedBy(removed)
        this.forgetFailedLookups()
    }

    fun removeHostFor(domain: String) {
        val removed = synchronized(this.ruleLock) {
            val matched = this.hosts.filter { it.canHandle(domain) }
            this.hosts.removeAll(matched)
            this.publishRulesLocked()
            matched
        }
        // The rules are republished even when nothing matched, but cached records are dropped only
        // if a host was removed.
        if (removed.isNotEmpty()) {
            this.dropCachedRecordsMappedBy(removed)
            this.forgetFailedLookups()
        }
    }

    // MARK: KLDNSManager API (Record)

    fun removeRecordForDomain(domain: String) {
        // Record keys are lowercase, so removal matches regardless of the caller's case.
        val key = domain.lowercase()
        this.recordQueue.dispatch {
            synchronized(this.recordLock) {
                this.records.remove(key)
            }
        }
        this.forgetFailedLookups()
    }

    fun recordCOMSnapshot(): List<Map<String, Any>> {
        val snapshot = ArrayList<Map<String, Any>>()
        synchronized(this.recordLock) {
            for ((_, record) in this.records) {
                snapshot.add(record.copy().toObjCComDictionary())
            }
        }
        return snapshot
    }

    internal fun recordForTesting(domain: String): KLDNSRecord? {
        synchronized(this.recordLock) {
            // A copy is returned, so callers cannot change the cached record.
            return this.records[domain.lowercase()]?.copy()
        }
    }

    fun setAlwaysRealIPs(domains: List<String>) {
        // Each invalid glob is logged and dropped by itself. The previous list is replaced
        // entirely, even when every pattern is invalid.
        this.alwaysRealIPs = domains.mapNotNull {
            try {
                KLUtils.regexForWildcard(it, true)
            } catch (e: Exception) {
                KLLogWarning { "(setAlwaysRealIPs) ignore invalid Glob pattern: $it" }
                null
            }
        }
    }

    fun setDNSServers(servers: List<String>) {
        // systemDNS is read once so the breakdown and the stored config use the same system
        // servers.
        val systemDNS = this.systemDNS()
        val breakdown = this.breakdownPlainServers(servers, systemDNS)
        val config = this.dnsConfig
        val ipv4 = this.boundedConfiguredEndpoints(breakdown.ipv4, "IPv4 DNS")
        val ipv6 = this.boundedConfiguredEndpoints(breakdown.ipv6, "IPv6 DNS")
        val proxied = this.boundedConfiguredEndpoints(breakdown.proxied, "DNS over policy (TCP)")
        val tcp = this.boundedConfiguredEndpoints(breakdown.tcp, "DNS over TCP")
        this.publishConfig(
            config.copy(
                servers.toList(),
                systemDNS,
                ipv4,
                ipv6,
                proxied,
                tcp,
                useSysLib = breakdown.useSysLib,
            )
        )
        if (ipv4.isNotEmpty()) {
            KLLogNotify { "DNS(IPv4): $ipv4" }
        }
        if (proxied.isNotEmpty()) {
            KLLogNotify { "DNS over policy (TCP): $proxied" }
        }
        if (tcp.isNotEmpty()) {
            KLLogNotify { "DNS (TCP): $tcp" }
        }
        if (ipv6.isNotEmpty()) {
            KLLogNotify { "DNS(IPv6): $ipv6" }
        }
    }

    /// Sets the direct DNS server pool; blank entries are dropped and the pool
    /// is kept only if it has a usable upstream.
    fun setDirectDNSServers(servers: List<String>) {
        val mixed = servers.map { it.trim() }.filter { it.isNotEmpty() }
        val pool = mixed.takeIf { it.isNotEmpty() }
            ?.let { this.poolFromMixedEntries(it, this.systemDNS()) }
        this.publishConfig(
            this.dnsConfig.copy(
                directDNSPoolSpec = pool?.takeIf { it.hasUpstream },
                directDnsServers = mixed.takeIf { it.isNotEmpty() },
            )
        )
        if (pool?.hasUpstream == true) {
            KLLogNotify { "DNS(raw-UDP pool): $mixed" }
        } else if (mixed.isNotEmpty()) {
            KLLogWarning { "directDnsServers entries unusable, ignored" }
        }
    }

    fun setDoH3Services(services: List<String>) {
        val normalized = this.normalizedResolverServices(services)
        this.publishConfig(this.dnsConfig.copy(dohServicesH3 = normalized))
        if (normalized.isNotEmpty()) {
            KLLogNotify { "DoH3 services: $normalized" }
        }
    }
}
