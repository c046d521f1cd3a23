package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogInfo
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.Locale
import java.util.regex.Pattern

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, 
    KLDNSServerDelegate, KLNotificationDelegate {
    
    var isIPv6Enable = false
    @Volatile
    var dnsConfig : KLDNSConfig = KLDNSConfig.system()
    /**
     * This is read once when the object is created, so a later policy mode change is not seen
     * here.
     */
    private var fakeIPForDNSRequest : Boolean = KLPolicyManager.isUsingFAKEIPMode()

    private var alwaysRealIPs : List<Regex> = emptyList()
    @Volatile
    private var rules : List<KLHost> = emptyList()

    var host : String? = null

    @Volatile
    private var allowDNSSVCB = false

    /**
     * 是否禁用本地 DNS 缓存
     */
    var noCache = false

    

    /**
     * Answer is cached and returned directly, and Servers routes the query to the listed servers.
     */
    sealed class DNSScriptOutcome {
        class Answer(val addresses: List<String>, val ttl: Int) : DNSScriptOutcome()
        class Servers(val entries: List<String>) : DNSScriptOutcome()
    }

    /**
     * DNS query 入口 : 会把 question.qname 改成 lowercase
     */
    private fun queryDNSRequest(dnsObject : KLDNSObject , mark : String, from : Int, useCache : Boolean,
                        errorResponse : Boolean = true, upstreamRoles : KLDNSUpstreamRole? = null,
                        sharedScriptRun: ScriptExecutionResult? = null,
                        synthCooldown: Boolean = false, repliedViaTCP: Boolean = false
    ) {
        // 1. 获取 DNSQuestion, 没有得到就不处理
        val query = dnsObject.questions.firstOrNull()
        if (query == null) {
            KLLogWarning {
                "DNS Request 不包含任何 DNS 请求"
            }
            return
        }

        query.qname = query.qname.lowercase()

        // 重新解析请求数据, 解析失败就使用原始对象
        val requestData = dnsObject.toData().copyOf()
        val dataLength = requestData.size
        // A DNS header alone is 12 bytes, and 65535 is the most a DNS message length can express.
        // Anything outside that range is dropped without any reply.
        if (dataLength < 12 || dataLength >= 65536) {
            return
        }
        // The parser gets its own copy, so nothing it does to its buffer can reach requestData,
        // which is kept as originalData in the redirect.
        val filteredData = requestData.copyOf()
        val object1 = parseDNSObject(filteredData, "query for " + query.qname) ?: dnsObject
        val dnsObjectEx = object1.questions.firstOrNull()
        // echoName falls back to the reparsed qname before the next step overwrites it, so the
        // name spelling from the request bytes is kept for the reply.
        val echoName = dnsObjectEx?.let { it.echoName ?: it.qname }

        // When reparsing succeeded, its question is given the lowercased name, so every later step
        // sees the same name as query.
        if (dnsObjectEx != null && object1 !== dnsObject) {
            dnsObjectEx.qname = query.qname
        }

        val isLocalBlockDNS = mark == "KLDNSLOCALBLOCKMARK"
        var markedRole = KLDNSUpstreamRole.Primary
        var markedTimeout = 0
        // 本地 BLOCK 请求需要取回之前标记的 role 和超时次数
        val requestKey = if (isLocalBlockDNS || mark == "KLDNSLOCALDATABLOCKMARK") {
            "$from:$mark"
        } else {
            null
        }

        // 本地 BLOCK 请求从 localBlockQueue 取回网络代数, 否则使用当前网络代数
        val connectIdentifier = if (requestKey != null) {
            // With no pending entry for this key, the request is dropped entirely and no reply is
            // sent.
            this.localBlockQueue.sync {
                val pending = localBlockRedirects[requestKey] ?: return@sync null
                markedRole = pending.upstreamRole
                markedTimeout = pending.timeoutCount
                pending.connectionIdentifier
            } ?: return
        } else {
            this.currentNetworkGeneration()
        }

        // Role precedence runs from weakest to strongest: Primary, then a direct binding (skipped
        // for block requests), then ProxyServer for policy server hosts, then an explicit
        // upstreamRoles. The timeout fallbacks below apply only when no explicit role was given.
        var forcedRole : KLDNSUpstreamRole = if (isLocalBlockDNS) markedRole else KLDNSUpstreamRole.Primary
        // 优先级 upstreamRoles > Policy server > domain bind > system
        if (!isLocalBlockDNS &&  this.dnsConfig.directPool != null && this.domainIsDirectBound(query.qname)) {
            forcedRole = KLDNSUpstreamRole.Direct
        }
        if (forcedRole != KLDNSUpstreamRole.ProxyServer
            && roleHasDedicatedPool(KLDNSUpstreamRole.ProxyServer)
            && KLPolicyManager.isPolicyServerHost(query.qname)) {
            forcedRole = KLDNSUpstreamRole.ProxyServer
        }
        // A role with a dedicated pool that timed out before falls back to Primary. Primary itself
        // falls back to the fallback pool, but only when one is configured.
        if (upstreamRoles != null) {
            forcedRole = upstreamRoles
        } else if (errorResponse
            && markedTimeout > 0
            && roleHasDedicatedPool(forcedRole)) {
            KLLogInfo {
                "DNS query for ${query.qname} timed out before via $forcedRole; retrying via the system DNS instead"
            }
            // 如果是 Proxy 或 directBound, 但是超时, 需要 fallback 到 system default
            forcedRole = KLDNSUpstreamRole.Primary
        } else if (errorResponse
            && markedTimeout > 0
            && forcedRole == KLDNSUpstreamRole.Primary
            // fallback dns server pool
            && this.dnsConfig.fallbackPool != null) {
            KLLogInfo {
                "DNS query for ${query.qname} timed out on the system DNS; retrying via the configured fallback server.."
            }

            forcedRole = KLDNSUpstreamRole.Fallback
        }

        val redirect = KLLocalRedirect(
            originalData = requestData,
            question = query,
            queryID = object1.id.copyOf(),
            mark = mark,
            from = from,
            connectionIdentifier = connectIdentifier,
            repliedViaTCP = repliedViaTCP,
            upstreamRole = forcedRole,
            dnsEchoName = echoName,

        )

        // 3. 本地不支持 IPv6 就直接返回 : 除非是 KLDNSLOCALBLOCKMARK 本地 BLOCK 请求
        if (!isIPv6Enable && query.qtype == 28) {
            if (mark != "KLDNSLOCALBLOCKMARK") {
                this.getRedirectQueue().dispatch { this.sendEmptyResponse(redirect) }
                return
            }
        }

        // 4. 不允许 SVCB 或 HTTPS 请求时直接返回
        if (!allowDNSSVCB && (query.qtype == 64 || query.qtype == 65)) {
            if (!isLocalBlockDNS) {
                KLLogDeveloper {
                    "SVCB/HTTPS query refused for ${query.qname}; allowDNSSVCB is off"
                }
                this.getRedirectQueue().dispatch { this.sendEmptyResponse(redirect) }
                return
            }
        }

        // 5. 域名是 http(s) URL 的请求不做解析, 直接返回
        if (query.qname.startsWith("https://")
            || query.qname.startsWith("http://")) {
            KLLogInfo {
                "DNS 请求的域名是 URL, 不做解析"
            }
            // URL-shaped names get REFUSED rather than an empty answer.
            this.getRedirectQueue().dispatch { this.sendRefusedResponse(redirect) }
            return
        }

        // 6. IPv6 退化时, 已有 IPv4 记录的 AAAA 请求不返回数据 : BLOCK 请求("KLDNSLOCALBLOCKMARK") 和 不返回响应数据的请求("KLDNSNORETURNMARK")除外
        if (query.qtype == 28
            && mark != "KLDNSLOCALBLOCKMARK"
            && mark != "KLDNSNORETURNMARK") {
            if (KLAddressFamilyHealth.ipv6Degraded) {
                // Names answered with fake IPs are never withheld here. Only names with a cached
                // IPv4 record are.
                if (!answersWithFakeIP(query.qname) && this.recordHoldsIPv4(query.qname)) {
                    KLLogDeveloper {
                        "IPv6 교차 해석으로 판단됨: ${query.qname}"
                    }
                    KLAddressFamilyHealth.noteAAAAAnswerWithheld()
                    this.getRedirectQueue().dispatch { this.sendEmptyResponse(redirect) }
                    return
                }
            }

        }

        // 7. 查找本地是否已经持有对应的 DNSRecord, 有的话就立刻返回, useCache 是能否使用本地缓存(如果这次请求是因为不想使用缓存重新请求的, useCache 就会变成 false)
        if (!noCache
            && useCache
            && mark != "KLDNSNORETURNMARK"
            && mark != "KLDNSLOCALBLOCKMARK"
            && (query.qtype == 1 || query.qtype == 28)) {
            val dnsRecord: KLDNSRecord? = this.getRecord(query.qname)
            if (dnsRecord != null) {
                // NXDOMAIN 返回
                if (dnsRecord.nxdomain) {
                    KLLogVerbose {
                        "DNS NXDOMAIN return for ${query.qname}"
                    }
                    val expire = dnsRecord.nxdomainExpire
                    // Remaining lifetime in whole seconds. For example, an expiry 30500 ms from
                    // now gives 30.
                    val remaining = ((expire?.time ?: 0L) - System.currentTimeMillis()) / 1000L
                    this.getRedirectQueue().dispatch { this.sendCachedNXResponse(
                        redirect , dnsRecord , remaining
                    ) }
                    return
                }

                val recordType = if (query.qtype == 28) {
                    KLDNSRecordType.IPv6
                } else {
                    KLDNSRecordType.IPv4
                }
                
                // 获取缓存结果 : 如果 answer 不为空就直接返回
                val answer = dnsRecord.returnIPsWith(recordType)
                if (answer.isNotEmpty()) {
                    KLLogVerbose {
                        "for ${query.qname}"
                    }
                    this.getRedirectQueue().dispatch { this.sendCachedResponse(redirect, answer, dnsRecord) }
                    return
                }

                // 获取当前请求记录可以再次请求的过期时间
                val rehardline = if (query.qtype == 28) {
                    dnsRecord.noIPv6Until
                } else {
                    dnsRecord.noIPv4Until
                }
                // The "no address until" window suppresses a new lookup only while the record
                // still holds some IPs.
                if (rehardline != null && rehardline.time > System.currentTimeMillis() && dnsRecord.ips.isNotEmpty()) {
                    KLLogVerbose {
                        "我不需要返回 DNS 数据: ${query.qname}"
                    }
                    this.getRedirectQueue().dispatch { this.sendEmptyResponse(redirect) }
                    return
                }
            }
        }

        // 8. Fake DNS mapping 返回
        if (this.fakeIPForDNSRequest
            && mark != "KLDNSLOCALBLOCKMARK"
            && mark != "KLDNSNORETURNMARK") {
            // Proxy mode always answers with a fake IP. Rule mode does so only for domains that
            // need no real resolution, and other modes never do.
            var syntheticResponse = when (KLPolicyManager.outboundMode) {
                KLOutboundMode.Proxy -> true
                KLOutboundMode.Rule -> !KLRuleManager.domainNeedResolve(query.qname)
                else -> false
            }

            if (syntheticResponse && alwaysRealIPs.isNotEmpty()) {
                // Regex.matches needs the whole name to match, so a pattern matching only part of
                // the name does not disable the fake answer.
                alwaysRealIPs.forEach { pattern ->
                    if (pattern.matches(query.qname)) {
                        syntheticResponse = false
                    }
                }
            }

            if (syntheticResponse) {
                val fakeResponse = KLFakeDNSManager.fakeDNSRecordForDNSRequest(object1.toData())
                // Without a fake record, the request continues on to scripts and upstream servers.
                if (fakeResponse != null) {
                    KLLogVerbose {
                        "DNS request for ${query.qname} returns fake IP"
                    }
                    this.getRedirectQueue().dispatch { this.sendRawResponse(fakeResponse, redirect) }
                    return
                }
            }
        }

        // 9. Running script
        val scriptRun = this.dnsScriptRunFor(query, requestKey, sharedScriptRun)
        redirect.scriptRun = scriptRun
        val answers = this.scriptOutcomeFrom(scriptRun, query)
        when (answers) {
            is DNSScriptOutcome.Answer -> {
                KLLogDeveloper {
                    "DNS query for ${query.qname} resolved by script to: $answers"
                }
                this.cacheRecord(query.qname, answers.addresses, answers.ttl, "script", null)
                this.getRedirectQueue().dispatch { this.sendScriptAnswer(redirect, answers) }
                return
            }
            is DNSScriptOutcome.Servers -> {
                KLLogDeveloper {
                    "Script routes $answers for DNS query ${query.qname}"
                }
                redirect.scriptRouted = true
                // Only requests without an explicit role count as pre-scripted.
                val preScripted = upstreamRoles == null
                val task = { this.queryViaScriptServers(answers, object1, redirect, mark, from, query) }
                this.dispatchActivatedRedirect(redirect, object1, preScripted, task)
                return
            }
            null -> {}

        }

        // 10. 非 Primary 的 role 打印使用的服务池
        val requestPool = this.poolForRole(forcedRole)
        if (forcedRole != KLDNSUpstreamRole.Primary) {
            KLLogDeveloper {
                "DNS request for ${query.qname} uses $forcedRole IP pool"
            }
        }

        // 11. 检查 DNS 规则是否为当前请求指定了上游服务器
        val task = mutableListOf<() -> Unit>()
        var needUseResolveServer = false

        // Every matching rule adds a task, not just the first match, and the tasks run in rule
        // order.
        for (rule in rules) {

            // 12. 这里对 Script 直接跳过处理
            if (rule.type == KLHostType.Script){
                continue
            }

            // 13. 这里必须是一个匹配的 DNS 规则
            if (!rule.canHandle(query.qname, query.qtype)) {
                continue
            }

            needUseResolveServer = true
            if (rule.serverEntries.isNotEmpty()) {
                task.add { this.queryViaServerEntries(rule, object1, redirect, mark, from, query) }
                continue
            }
            
            when (rule.type) {
                KLHostType.DNSServer -> {
                    task.add { this.queryViaDNSServer(rule , object1 , redirect , query , mark , from) }
                }

                KLHostType.DoHService -> {
                    task.add { this.queryViaDoH(rule , query , redirect , object1 , mark , from) }
                }

                KLHostType.DoTService -> {
                    task.add { this.queryViaDoT(rule , query , redirect , object1) }
                }

                KLHostType.DoQService -> {
                    task.add { this.queryViaDoQ(rule , query , redirect , object1) }
                }

                KLHostType.DoH3Service -> {
                    task.add { this.queryViaDoH3(rule , query , redirect , object1 , mark , from) }
                }

                else -> {
                    // A matching rule that names no upstream is answered locally. Tasks already
                    // collected from earlier rules are still handed on first.
                    this.queryDNSRequestWithRole(task , redirect , object1 , upstreamRoles)
                    this.sendLocalResponse(redirect , rule)
                    return
                }
            }
        }

        // 14. 上游 DNS 请求
        this.queryDNSRequestWithRole(task , redirect , object1 , upstreamRoles)

        // 15. 如果需要使用 DNS 服务器处理请求, 那么就不再向下执行
        if (needUseResolveServer) {
            return
        }

        // 16. 另一地址族有映射记录时直接返回
        val mappedRecords = this.mappingOfOtherFamily(query.qname , query.qtype)
        if (mappedRecords != null) {
            this.sendLocalResponse(redirect , mappedRecords)
            return
        }

        // 17. 检查是否有可用网络
        val networkAvailableV4 = KLSystemNetwork.ipv4Available()
        val networkAvailableV6 = KLSystemNetwork.ipv6Available()

        // IPv6 servers count only when IPv6 is enabled and an IPv6 network is available. For
        // example, 2 IPv4 and 2 IPv6 servers with no IPv6 network gives 2.
        val upstreamServerCount = (if (networkAvailableV4) requestPool.ipv4Servers.size else 0) + if (isIPv6Enable && networkAvailableV6) requestPool.ipv6Servers.size else 0
        val isAddressQuery = query.qtype == 1
                || query.qtype == 28
        val useIPv6 = isIPv6Enable && networkAvailableV6
        val attemptLimit = this.upstreamAttemptLimitForSnapshot(requestPool, networkAvailableV4, useIPv6, !errorResponse, isAddressQuery)
        // This is a full match, so "printer.local" qualifies but "local" does not. The same branch
        // also covers the case where the pool has no usable server of any kind.
        if (Pattern.compile(".*\\.local").matcher(query.qname).matches()
            || query.qname.lowercase(Locale.ROOT).equals("localhost")
            || (upstreamServerCount == 0
                    && requestPool.tcpServices.isEmpty()
                    && requestPool.dotServices.isEmpty()
                    && requestPool.dohServices.isEmpty()
                    && requestPool.doh3Services.isEmpty()
                    && requestPool.doqServices.isEmpty()
                    && requestPool.proxiedServers.isEmpty())) {
            // On an error-driven retry these names get no reply at all.
            if (errorResponse) {
                KLLogWarning {
                    "Retried ${query.qname} with real nameserver on error response"
                }
                return
            }
            // A and AAAA queries go to the system resolver with a single attempt. Other types fall
            // through to the pool query below.
            if (query.qtype == 1 || query.qtype == 28) {
                redirect.upstreamAttemptLimit = 1
                val task = { this.queryViaSystemResolver(redirect , object1 , mark , from) }
                this.dispatchActivatedRedirect(redirect, object1, if (upstreamRoles == null) true else false, task)
                return
            }
        }

        // 18. 没有定义 bind domain, 就直接使用本地 DNS 服务进行请求
        KLLogVerbose {
            "${query.qname} will redirect to ${query.qname}"
        }

        redirect.upstreamAttemptLimit = attemptLimit

        val requestTask = { this.queryDNSRequest(
            requestPool,
            synthCooldown,
            query,
            redirect,
            networkAvailableV6,
            object1,
            networkAvailableV4,
            errorResponse,
            mark,
            from,
        )
        }
        this.dispatchActivatedRedirect(redirect, object1, if (upstreamRoles == null) true else false, requestTask)
    }

}
