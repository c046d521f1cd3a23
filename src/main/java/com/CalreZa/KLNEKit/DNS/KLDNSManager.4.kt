package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.LocalRetryTask
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.CalreZa.KLNEKit.Utils.bytesArrayOf
import java.net.InetAddress
import java.util.Date

object KLDNSManager :
    KLUDPListenerDelegate,
    KLTimerDelegate,
    KLDNSServerDelegate,
    KLNotificationDelegate {

    /**
     * Read and compared under recordLock. A lookup carries the value it started with.
     */
    @Volatile
    private var hostsGeneration: Long = 0L
    /**
     * Insertion order matters: updates re-insert a domain to move it to the end. Every shown
     * access holds recordLock.
     */
    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap()
    /**
     * Keyed by lowercase domain plus "|4" or "|6".
     */
    private val blockedAnswerUntil: LinkedHashMap<String, Long> = LinkedHashMap()
    private val recordLock = Any()
    private var localDNSBlocks: MutableMap<String, KLLocalDNSRequest> = mutableMapOf()

    private fun addAddress(
        ipv6DNSServers: MutableList<String>,
        ipv4DNSServers: MutableList<String>,
        ip: String,
        port: Int,
        wildcardSuffix: String = "",
    ) {
        val address = plainEndpointString(ip, port) + wildcardSuffix
        if (KLUtils.isIPv6(ip)) {
            // Duplicates are judged on the full endpoint string, so the same IP with a different
            // port or suffix is kept.
            if (!ipv6DNSServers.contains(address)) {
                ipv6DNSServers.add(address)
            }
        } else {
            // IPv4 servers must pass isAvailableIPv4DNSServer, while IPv6 servers are only
            // deduplicated.
            if (isAvailableIPv4DNSServer(ip) && !ipv4DNSServers.contains(address)) {
                ipv4DNSServers.add(address)
            }
        }
    }

    private fun buildAddressResponseData(
        question: KLDNSQuestion,
        ips: List<String>,
        ttl: Int,
        requestData: ByteArray,
    ): ByteArray {
        // 準備 address 陣列, `A` or `AAAA`
        val addressList = mutableListOf<String>()
        for (ip in ips) {
            // Only addresses matching the query type are kept: 0x01 is A, 0x1C is AAAA. Any other
            // type gets zero answers.
            if (question.qtype == 0x01 && KLUtils.isIPv4(ip)) {
                addressList.add(ip)
            } else if (question.qtype == 0x1C && KLUtils.isIPv6(ip)) {
                addressList.add(ip)
            }
        }

        // 建立 Response
        var data = byteArrayOf()
        // requestData goes in front of the flags, so it stands for the header ID. Any other length
        // shifts every later field and breaks the name pointer below.
        data += requestData
        data += bytesArrayOf(0x81, 0x80) // flags
        data += KLUtils.byteFromUint16(1) // question: 1
        data += KLUtils.byteFromUint16(addressList.size) // answer
        data += KLUtils.byteFromUint16(0) // authority
        data += KLUtils.byteFromUint16(0) // additional
        data += question.toEchoData() // question echo

        for (address in addressList) {
            val isIPv6 = KLUtils.isIPv6(address)

            // The pointer 0xC0 0x0C is offset 12, where the echoed question name starts: 2 ID
            // bytes from requestData, 2 flag bytes and four 2-byte counts. It holds only while
            // requestData is exactly the 2-byte ID.
            data += byteArrayOf(0xC0.toByte(), 0x0C) // name, 使用指針 Compression
            data += KLUtils.byteFromUint16(if (isIPv6) 0x001C else 0x0001) // type `A` or `AAAA`
            data += KLUtils.byteFromUint16(0x0001) // class

            var localTTL = ttl
            // A negative TTL is written as 0. It is sent as 4 big-endian bytes, so 300 becomes 00
            // 00 01 2C.
            if (localTTL < 0) {
                localTTL = 0
            }
            data += byteArrayOf(
                (localTTL ushr 24).toByte(),
                (localTTL ushr 16).toByte(),
                (localTTL ushr 8).toByte(),
                (localTTL).toByte(),
            ) // TTL
            data += KLUtils.byteFromUint16(if (isIPv6) 0x0010 else 0x0004) // data.length
            data += InetAddress.getByName(address).address // data
        }
        return data
    }

    /**
     * 動態建立 Response (CNAME)
     */
    private fun buildAliasToMappingResponseData(
        question: KLDNSQuestion,
        aliasDomain: String,
        host: KLHost,
        requestData: ByteArray, // 封包資料
    ): ByteArray {
        // 依照 QueryType 尋找我們需要的 IP 回傳
        // CName Record (answer) x 1 + Requested Record (answer) x n
        var answerCount = 1
        var answer = byteArrayOf()
        // Types other than A and AAAA get addresses of both families after the CNAME.
        val ips = when (question.qtype) {
            0x01 -> host.addressesOfFamily(false) // IPv4 address
            0x1C -> host.addressesOfFamily(true) // IPv6 address
            else -> host.addressesOfFamily(false) + host.addressesOfFamily(true) // IPv4/ IPv6
        }
        val aliasDomainData = KLUtils.buildDataOfDomain(aliasDomain)

        // Build Answer 0 (CName 記錄)
        answer += byteArrayOf(0xC0.toByte(), 0x0C)
        answer += KLUtils.byteFromUint16(0x0005)
        answer += KLUtils.byteFromUint16(0x0001)
        answer += localAnswerTTLBytes()
        answer += KLUtils.byteFromUint16(aliasDomainData.size)
        answer += aliasDomainData

        // Build Answer +
        for (ip in ips) {
            // Addresses that fail to parse are skipped, not fatal.
            val inetAddress = runCatching { InetAddress.getByName(ip).address }.getOrNull()
            val address = inetAddress ?: continue

            // Name
            answer += aliasDomainData
            // Type
            answer += KLUtils.byteFromUint16(if (address.size == 16) 0x001c else 0x0001)
            // Class
            answer += KLUtils.byteFromUint16(0x0001)
            // TTL
            answer += localAnswerTTLBytes()
            // data.length
            answer += KLUtils.byteFromUint16(address.size)
            // data
            answer += address

            // ++
            answerCount += 1
        }

        // Header: ID, Flags (0x8180), Questions, Answers, Authority, Additional
        var data = byteArrayOf()
        data += requestData
        data += bytesArrayOf(0x81, 0x80) // flags
        data += KLUtils.byteFromUint16(1) // question: 1
        // answerCount counts the CNAME plus only the addresses actually written, so the header
        // stays in step when an address fails to parse.
        data += KLUtils.byteFromUint16(answerCount) // answer
        data += KLUtils.byteFromUint16(0) // authority
        data += KLUtils.byteFromUint16(0) // additional

        // Question Echo
        data += question.toEchoData() // question echo

        // Answer
        data += answer
        return data
    }

    private fun cacheRecord(
        domain: String,
        ips: List<String>,
        ttl: Int,
        dnsServerId: String,
        fromHostsGeneration: Long?,
        isDoH: Boolean = false,
    ) {
        // An empty answer returns before anything is queued, so it neither clears blocked entries
        // nor touches the cache.
        if (ips.isEmpty()) return
        val lowerDomain = domain.lowercase()
        // Example: an answer TTL of 5 is cached for 60 seconds.
        val minTTL = 60 // 新增 DNS Cache 最少傳入時間不可少於 60s
        val realTTL = if (ttl < minTTL) minTTL else ttl
        recordQueue.dispatch {
            synchronized(recordLock) {
                // The check runs inside the lock on the record queue, so a hosts reload that lands
                // between the lookup and this block still discards the answer. A null generation
                // skips the check.
                if (fromHostsGeneration != null && fromHostsGeneration != hostsGeneration) {
                    // A lookup started before a hosts reload is not cached.
                    val level = KLLogLevel.Developer
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "KLDNSManager:: Dropping everything for $domain, Stale DNS generation" }, level)
                    }
                    return@synchronized
                }
                // Parse IPv4 s & IPv6 s
                val ipv4s = mutableListOf<String>()
                val ipv6s = mutableListOf<String>()
                for (ip in ips) {
                    if (!KLUtils.isIP(ip)) continue
                    // Unroutable answer addresses are not cached.
                    if (isUnroutableAnswerAddress(ip)) {
                        val level = KLLogLevel.Developer
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "KLDNSManager:: Dropping everything for $domain, Unroutable IP — $ip" }, level)
                        }
                        continue
                    }
                    if (KLUtils.isIPv6(ip)) {
                        if (!ipv6s.contains(ip)) ipv6s.add(ip)
                    } else {
                        if (!ipv4s.contains(ip)) ipv4s.add(ip)
                    }
                }
                if (ipv4s.isEmpty() && ipv6s.isEmpty()) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "KLDNSManager:: Dropping everything, no IP to cache" }, level)
                    }
                    return@synchronized
                }
                // A usable answer clears the blocked-answer entry of its family.
                if (ipv4s.isNotEmpty()) {
                    // Keys are "domain|4" and "domain|6", so a refresh of one family leaves the
                    // other family's block in place.
                    blockedAnswerUntil.remove("$lowerDomain|4")
                }
                if (ipv6s.isNotEmpty()) {
                    blockedAnswerUntil.remove("$lowerDomain|6")
                }
                // 1000L keeps the millisecond product in Long, so large TTLs do not overflow Int.
                val updateDate = Date(realTTL * 1000L + System.currentTimeMillis())
                // 先嘗試尋找上次 Cache
                var record = records[lowerDomain]
                if (record == null) {
                    val level = KLLogLevel.Verbose
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "KLDNSManager:: Add $lowerDomain cache" }, level)
                    }
                    record = KLDNSRecord()
                    record.domain = lowerDomain
                    record.ips = ipv4s + ipv6s
                    record.dnsServer = dnsServerId
                    record.doH = isDoH
                    record.ttl = realTTL
                    record.updateDate = updateDate
                    record.ipv4Expiry = if (ipv4s.isEmpty()) null else updateDate
                    record.ipv6Expiry = if (ipv6s.isEmpty()) null else updateDate
                } else {
                    val currentIPs = record.ips
                    var currentIPv4s: List<String> = currentIPs.filter { !KLUtils.isIPv6(it) }
                    var currentIPv6s: List<String> = currentIPs.filter { KLUtils.isIPv6(it) }
                    // A family is dropped only when its expiry is more than 10 seconds in the past
                    // and the other family is being refreshed, so a brief overlap keeps both.
                    val expireTime = System.currentTimeMillis() - 10 * 1000
                    if (ipv4s.isNotEmpty() && currentIPv6s.isNotEmpty()) {
                        if ((record.ipv6Expiry ?: record.updateDate).time < expireTime) {
                            currentIPv6s = emptyList()
                            record.ipv6Expiry = null
                        }
                    }
                    if (ipv6s.isNotEmpty() && currentIPv4s.isNotEmpty()) {
                        if ((record.ipv4Expiry ?: record.updateDate).time < expireTime) {
                            currentIPv4s = emptyList()
                            record.ipv4Expiry = null
                        }
                    }
                    // Split Mode, 若只刷新另一半 ip 則其他時間應該更新, 另一半則應該要繼承
                    val splitMode = ipv4s.isEmpty() && currentIPv4s.isNotEmpty() || ipv6s.isEmpty() && currentIPv6s.isNotEmpty()
                    if (ipv4s.isNotEmpty()) {
                        currentIPv4s = ipv4s
                    }
                    if (ipv6s.isNotEmpty()) {
                        currentIPv6s = ipv6s
                    }
                    // The record keeps its previous family order, judged by its first IP. The new
                    // answer's family decides only when the record had no IPs.
                    val lastIPIsIPv6: Boolean
                    if (currentIPs.isNotEmpty()) {
                        lastIPIsIPv6 = KLUtils.isIPv6(currentIPs.first())
                    } else {
                        lastIPIsIPv6 = ipv6s.isNotEmpty()
                    }
                    val viewNetIPs = if (lastIPIsIPv6) {
                        currentIPv6s + currentIPv4s
                    } else {
                        currentIPv4s + currentIPv6s
                    }
                    val oldUpdateDate = record.updateDate
                    if (ipv4s.isNotEmpty()) {
                        record.ipv4Expiry = updateDate
                        record.noIPv4Until = null
                    }
                    if (ipv6s.isNotEmpty()) {
                        record.ipv6Expiry = updateDate
                        record.noIPv6Until = null
                    }
                    // 無論 record.ips 有無 IPv4s/ IPv6s 都應計算當下有哪些 Get, minDate
                    val ipv4Expiry = if (currentIPv4s.isEmpty()) {
                        null
                    } else {
                        record.ipv4Expiry ?: oldUpdateDate
                    }
                    val ipv6Expiry = if (currentIPv6s.isEmpty()) {
                        null
                    } else {
                        record.ipv6Expiry ?: oldUpdateDate
                    }
                    // Date Min
                    var viewExpire = ipv4Expiry ?: ipv6Expiry
                    if (ipv4Expiry != null && ipv6Expiry != null) {
                        if (ipv6Expiry.before(ipv4Expiry)) {
                            viewExpire = ipv6Expiry
                        }
                    }
                    // In split mode the record keeps the shorter of the old and new TTL, so a
                    // half-refreshed record never claims more lifetime than its older half.
                    // Example: old 600, new 120 gives 120.
                    record.ttl = if (splitMode) minOf(if (record.ttl > 0) record.ttl else realTTL, realTTL) else realTTL
                    record.dnsServer = dnsServerId
                    record.doH = isDoH
                    record.ips = viewNetIPs
                    record.updateDate = viewExpire ?: updateDate
                    // If a Connection IP has dropped from the updated record,
                    // drop the lastIP value.
                    if (record.lastIP != null && !viewNetIPs.contains(record.lastIP)) {
                        record.lastIP = null
                    }
                    // Keep only the failed IPs that are still in the record
                    record.failedIPs = record.failedIPs?.filter { viewNetIPs.contains(it.key) }?.takeIf { it.isNotEmpty() }
                    record.nxdomain = false
                    record.nxdomainExpire = null
                    record.soaRData = null
                }
                // 更新反向紀錄 Reverse DNS
                if (!records.containsKey(lowerDomain)) makeRoomForOneRecordLocked()
                // Removing before putting moves the domain to the end of the LinkedHashMap's
                // insertion order. Room is made only when the domain is new, so updates never
                // evict.
                records.remove(lowerDomain)
                removeReverseRecords(lowerDomain)
                records[lowerDomain] = record
                updateReverseRecords(lowerDomain, record.ips)
                // Register the resolved addresses with the redactor
                KLServerInfoRedactor.registerResolvedAddresses(lowerDomain, record.ips)
                pushDNSRecordLocked()
            }
        }
    }

    // Negative Record
    private fun cacheNegativeRecord(
        domain: String,
        ttl: Int,
        soaRData: ByteArray?,
        dnsServerId: String,
        fromHostsGeneration: Long,
    ) {
        // Domains mapped by hosts never get a negative entry.
        if (hostsMapDomain(domain)) return

        val lowerDomain = domain.lowercase()
        if (lowerDomain.isEmpty()) return

        // The negative TTL is bounded to one day.
        val effectiveTTL = ttl.coerceIn(0, 24 * 60 * 60)
        val soaData = if (soaRData == null || soaRData.isEmpty()) null else soaRData

        recordQueue.sync {
            synchronized(recordLock) {
                if (fromHostsGeneration != hostsGeneration) return@synchronized
                val now = System.currentTimeMillis()

                val existing = records[lowerDomain]

                // An expired positive answer is cleared before the negative answer applies.
                if (existing != null && existing.ips.isNotEmpty() && existing.updateDate.time <= now) {
                    removeReverseRecords(lowerDomain)
                    existing.ips = emptyList()
                    existing.ttl = effectiveTTL
                    existing.ipv4Expiry = null
                    existing.ipv6Expiry = null
                    existing.noIPv4Until = null
                    existing.noIPv6Until = null
                    existing.refreshDate = null
                    existing.lastIP = null
                    existing.failedIPs = null
                    existing.failureRefreshDate = null
                }

                // Without a TTL or SOA data nothing is cached and the negative part is removed.
                if (effectiveTTL <= 0 || soaData == null) {
                    if (existing != null) {
                        if (existing.ips.isEmpty()) {
                            records.remove(lowerDomain)
                            removeReverseRecords(lowerDomain)
                        } else {
                            existing.nxdomain = false
                            existing.nxdomainExpire = null
                            existing.soaRData = null
                        }
                        pushDNSRecordLocked()
                    }
                    return@synchronized
                }
                val expireDate = Date(effectiveTTL * 1000L + now)

                val record = if (existing == null) {
                    KLDNSRecord().also { created ->
                        created.domain = lowerDomain
                        created.ips = emptyList()
                    }
                } else {
                    existing
                }
                // A record that still holds live IPs keeps its server, TTL and updateDate. Only
                // the negative fields are set on it.
                if (record.ips.isEmpty()) {
                    record.dnsServer = dnsServerId
                    record.ttl = effectiveTTL
                    record.updateDate = expireDate
                }
                record.nxdomain = true
                record.nxdomainExpire = expireDate
                // The SOA bytes are copied, so later changes to the caller's array cannot alter
                // the cached record.
                record.soaRData = soaData.copyOf()

                if (!records.containsKey(lowerDomain)) makeRoomForOneRecordLocked()
                records.remove(lowerDomain)
                records[lowerDomain] = record
                pushDNSRecordLocked()
            }
        }
    }

    private fun carriesDatagrams(factory: KLAdapterFactory): Boolean {
        // If applying the factory throws or yields null, the factory itself is checked for the
        // relay flag. UDP availability always comes from the unapplied factory.
        val appliedFactory = runCatching { factory.applyFactory() }.getOrNull() ?: factory
        return factory.effectiveUDPAvailable && !appliedFactory.udpRelayDisabled
    }

    private fun checkLocalRequestsLocked(now: Float) {

        // Iterates over a copy of the keys because requests are removed from the map inside the
        // loop.
        val idsCopy = localDNSBlocks.keys.toList()
        for (id in idsCopy) {
            val request = localDNSBlocks[id] ?: continue

            val timeOut = now - request.time
            if (timeOut > 10) {
                // A failure is reported only when this call removed the request, so each request
                // fails at most once.
                if (removeLocalRequestLocked(id, request)) {
                    failLocalRequest(request, "resolve timeout")
                }
                continue
            }

            // A retry every 2 seconds
            val currentStep = if (timeOut >= 2) (timeOut / 2).toInt() else 0
            // Each 2-second bucket fires at most one retry however often this runs. Example: 4.5 s
            // elapsed gives step 2.
            if (currentStep <= request.lastRetryBucket) continue
            request.lastRetryBucket = currentStep

            request.tryCnt += 1
            // Each retry bucket adds one try. The fourth try fails the request even before the
            // 10-second limit.
            if (request.tryCnt > 3) {
                if (removeLocalRequestLocked(id, request)) {
                    failLocalRequest(request, "resolve timeout")
                }
                continue
            }

            // The id is "host:port". Cutting at the last ':' leaves IPv6 hosts that contain colons
            // whole.
            val host = id.substringBeforeLast(':')
            val randomUID = request.randomNumber

            val originalQueries = request.originalRequestDatas.mapNotNull { queryData ->
                val copy = queryData.copyOf()
                parseDNSObject(copy, "local retry for ${request.domain}")
            }.toMutableList()

            // If any stored query no longer parses, the whole request fails instead of retrying
            // only part of it.
            if (originalQueries.size != request.originalRequestDatas.size) {
                if (removeLocalRequestLocked(id, request)) {
                    completeLocalFailure(request)
                }
                continue
            }

            request.dnsObjects = originalQueries

            localRspQueue.dispatch(LocalRetryTask(originalQueries, host, randomUID, 4))
        }
    }

}
