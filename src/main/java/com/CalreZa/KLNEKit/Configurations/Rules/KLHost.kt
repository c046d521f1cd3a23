/*
 * Parses one host mapping of the form "key = value" into a typed host entry, converts it to and
 * from a string-keyed dictionary, and decides whether it answers a given domain and DNS query
 * type. The main constructor splits the line, resolves RULE-SET:/DOMAIN-SET: keys, then sorts the
 * value into an address list, a prefixed service form (dot, doh, doh3, doq, server, script) or an
 * alias. It sets `type` and exactly one matching service field, and builds the wildcard regex
 * last. Every parse failure calls setError and then throws. `toString` and `toCOMDictionary`
 * rebuild the entry from the fields the constructor filled.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.DNS.KLDoHEndpoint
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.URL
import java.util.ArrayList

/**
 * NEkit 配置文件中的Host
 *
 * 在官方NEkit.conf配置文件中它通常是形如: a.example = 203.0.113.22 的格式
 * 还增加了一种 "doh:" 专门处理DoH类型
 * "server:" 指定一组 DNS 服务器
 *
 * @property type [KLHostType] 返回 Host 重定向的类型
 * @property domain 当前 Host 响应的域名字符串
 * @property function 当前映射的值
 * @property regex 用于匹配 [domain] 的域名例如: *.example 现在使用正则表达式实现
 * @property setRule 转向 RULE-SET 或 DOMAIN-SET
 */
class KLHost : KLLine {
    /**
     * Stays Unknown until the constructor classifies the value; the server: branch reads Unknown
     * as "primary service not chosen yet".
     */
    var type: KLHostType = KLHostType.Unknown
    /**
     * Lowercased key, except for set keys, where it becomes "RULE-SET:name" or "DOMAIN-SET:name"
     * with the name's case kept.
     */
    var domain = ""
    /**
     * Raw right-hand side: kept as the target for Alias, set to the first address for address
     * lists, and cleared to "" for every service form.
     */
    var function = ""
    /**
     * Filled only when the value is one IP or a comma list of IPs; a single IP gives a one-element
     * list.
     */
    var addresses: List<String> = listOf()

    // DNS targets extracted from or explicitly supplied for this host.
    var DNSHost: String = ""
    /**
     * Holds either a lowercased built-in preset name or the custom URL text as written.
     */
    var doHService: String = ""
    var doQService: String = ""
    var doH3Service: String = ""
    var scriptName: String = ""

    // server: 列表格式（只含可实际使用的端点）
    var serverEntries: List<String> = emptyList()

    /**
     * Non-null only for RULE-SET:/DOMAIN-SET: keys whose KLRule could be built; canHandle then
     * matches through the rule manager instead of the regex.
     */
    var setRule: KLRule? = null
        private set
    /**
     * Reflects only the first address; the family helpers use it only when `addresses` is empty.
     */
    var IPv6 = false
    var isPerDomainDoH = false
    private var regex: Regex? = null

    /**
     * 从配置文件构造
     * @throws Exception 解析错误
     */
    constructor(oriString: String) : this(-1, oriString) {}

    /**
     * Reparses the line's original text and keeps its line number and comment flag.
     */
    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment)

    constructor(comDictionary: Map<String, Any?>) : this(
        -1,
        "${orEmptyString(comDictionary["domain"])}=${functionStringFromCOMDictionary(comDictionary)}",
        false
    ) {
        // A known type ordinal in the dictionary overrides whatever type the parse chose; an
        // unknown or missing ordinal keeps the parsed type.
        val type = (comDictionary["type"] as? Number)?.toInt()?.let { hostTypeFromObjCOrdinal(it) }
        if (type != null) this.type = type
        comment = comDictionary["comment"]?.toString() ?: ""
    }

    constructor(lineNum: Int = 0, oriString: String, noComment: Boolean = false) : super(lineNum, oriString, noComment) {
        // limit = 2 splits only on the first '=', so "a=b=c" gives domain "a" and value "b=c"; a
        // line with no '=' is rejected.
        val strings = string.split("=", limit = 2)
        if (strings.size != 2) {
            setError("Host illegal")
            throw Exception()
        }
        domain = strings[0].lowercase()
        function = strings[1]

        // A set key is accepted only when setRuleForKey builds a rule; otherwise the run block
        // rejects any key that still has a set prefix, such as an empty name or a rule KLRule
        // refuses.
        setRuleForKey(strings[0])?.let { (rule, name) ->
            setRule = rule
            domain = name
        } ?: run {
            val prefix = strings[0].uppercase()
            if (prefix.startsWith("RULE-SET:") || prefix.startsWith("DOMAIN-SET:")) {
                setError("Host set key is invalid")
                throw Exception()
            }
        }

        // A comma list of plain addresses becomes a Normal host with several addresses;
        // anything else goes to the service/alias parser below.
        when (val list = parseAddressList(function)) {
            AddressListParse.Malformed -> {
                setError("Host address list has a non-address component")
                throw Exception()
            }
            is AddressListParse.Addresses -> {
                val values = list.values
                type = KLHostType.Normal
                addresses = values
                // `function` mirrors the first address so single-address code paths keep working;
                // IPv6 is taken from that first address only.
                function = values.first()
                IPv6 = KLUtils.isIPv6(function)
            }
            AddressListParse.NotAList -> {
                // Splits on the first ':' only. A value with no ':' becomes an Alias, and an
                // unknown prefix such as "foo:bar" reaches the error branch.
                val typeAndData = function.split(":", limit = 2)
                if (typeAndData.size == 2) {
                    when (typeAndData[0].lowercase()) {
                        "dot" -> {
                            val dotService = typeAndData[1]
                            val dotFragment = dotService.indexOf('#')
                            function = ""
                            type = KLHostType.DoTService
                            // Only the server name before '#' is lowercased and the fragment keeps
                            // its case, so "DNS.Example#Name" is stored as "dns.example#Name".
                            this.DNSHost = if (dotFragment < 0) dotService.lowercase() else dotService.substring(0, dotFragment).lowercase() + dotService.substring(dotFragment)
                        }
                        "doh" -> {
                            val serviceString = typeAndData[1]
                            val service = serviceString.lowercase()
                            // A built-in preset is stored lowercased; any other value must parse
                            // as a DoH endpoint and is stored exactly as written.
                            if (service in KLUtils.DoHSupportService) {
                                function = ""
                                type = KLHostType.DoHService
                                this.doHService = service
                            } else {
                                KLDoHEndpoint.parse(serviceString) ?: run {
                                    setError("Host parser fail with wrong DoH service")
                                    throw Exception()
                                }
                                function = ""
                                type = KLHostType.DoHService
                                this.doHService = serviceString
                            }
                        }
                        "doh3" -> {
                            val service = typeAndData[1].trim()
                            val fragment = service.indexOf('#')
                            val name = if (fragment >= 0) service.substring(0, fragment) else service
                            val lowercaseName = name.lowercase()
                            // Three cases: a preset with a fragment is stored as the lowercased
                            // name plus the fragment; a non-preset must pass doh3ServiceURL and is
                            // stored as written; a bare preset is stored as the lowercased name.
                            if (lowercaseName in KLUtils.DoHSupportService && fragment >= 0) {
                                function = ""
                                type = KLHostType.DoH3Service
                                this.doH3Service = lowercaseName + service.substring(fragment)
                            } else if (lowercaseName !in KLUtils.DoHSupportService) {
                                doh3ServiceURL(service) ?: run {
                                    setError("Host parser fail with wrong DoH3 service")
                                    throw Exception()
                                }
                                function = ""
                                type = KLHostType.DoH3Service
                                doH3Service = service
                            } else {
                                function = ""
                                type = KLHostType.DoH3Service
                                doH3Service = lowercaseName
                            }
                        }
                        "doq" -> {
                            val service = typeAndData[1].trim()
                            // Accepts a name that forms a valid https URL host, a DNS host:port
                            // form, or a bare IP.
                            if (!isValidNamedService(service) && !(KLUtils.isDNSPortFormat(service) || KLUtils.isIP(service))) {
                                setError("Host parser fail with wrong DoQ service")
                                throw Exception()
                            }
                            function = ""
                            type = KLHostType.DoQService
                            doQService = service
                        }
                        "server" -> {
                            // candidateCount counts every component, usable or not; entries keeps
                            // each usable component's original text.
                            val entries = ArrayList<String>()
                            var candidateCount = 0
                            KLUtils.trimmedCommaComponents(typeAndData[1]).forEach { entryTrim ->
                                candidateCount++
                                // Plain HTTP service: excluded from the usable list (DoH requires HTTPS).
                                if (entryTrim.trim().startsWith("http://", ignoreCase = true)) {
                                    // The log call is guarded by the level and section checks, and
                                    // the message lambda builds the text only when it is actually
                                    // logged.
                                    if (KLLogLevel.Notify.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                                        KLLogManager.logFromCaller({ "Host server list: skipping ${KLLogManager.redactedString(entryTrim, 96)} -- DNS over plain HTTP is not supported" }, KLLogLevel.Notify)
                                    }
                                    return@forEach
                                }
                                // 带 scheme 的条目 tls:// quic:// h3:// 同样进入可用列表
                                encryptedServerScheme(entryTrim)?.let { scheme ->
                                    val rest = entryTrim.trim().substring(scheme.length)
                                    // 必须真有服务端（注释前为空 -> 丢弃）
                                    if (rest.substringBefore('#').trim().isEmpty()) {
                                        if (KLLogLevel.Notify.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                                            KLLogManager.logFromCaller({ "Host server list: skipping unusable entry ${KLLogManager.redactedString(entryTrim, 96)}" }, KLLogLevel.Notify)
                                        }
                                        return@forEach
                                    }
                                    entries.add(entryTrim)
                                    if (type == KLHostType.Unknown && DNSHost.isEmpty() && doHService.isEmpty()) {
                                        when (scheme) {
                                            "tls://" -> {
                                                type = KLHostType.DoTService
                                                val hash = rest.indexOf('#')
                                                DNSHost = if (hash < 0) rest.trim().lowercase() else rest.substring(0, hash).lowercase() + rest.substring(hash)
                                            }
                                            "quic://" -> {
                                                type = KLHostType.DoQService
                                                doQService = rest.trim()
                                            }
                                            else -> {
                                                // h3:// maps to the standard HTTPS/HTTP3 service, as single-value doh3: does.
                                                type = KLHostType.DoH3Service
                                                doH3Service = "https://" + rest.trim()
                                            }
                                        }
                                    }
                                    return@forEach
                                }
                                val (value, _) = parseServerEntry(entryTrim) ?: run {
                                    // 不合法（解析失败/目标为空）-> 记录后丢弃
                                    if (KLLogLevel.Notify.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                                        KLLogManager.logFromCaller({ "Host server list: skipping unusable entry ${KLLogManager.redactedString(entryTrim, 96)}" }, KLLogLevel.Notify)
                                    }
                                    return@forEach
                                }
                                val item = entryTrim
                                entries.add(item)
                                // First usable server with no explicit DoH/TLS service sets the primary service.
                                if (type == KLHostType.Unknown && DNSHost.isEmpty() && doHService.isEmpty()) {
                                    if (value.startsWith("https://", ignoreCase = true)) {
                                        type = KLHostType.DoHService
                                        // Stores the parsed endpoint's external form when parsing
                                        // succeeds, and falls back to the raw value otherwise.
                                        doHService = KLDoHEndpoint.parse(value)?.toExternalForm() ?: value
                                        isPerDomainDoH = true
                                    } else {
                                        type = KLHostType.DNSServer
                                        DNSHost = value.lowercase()
                                    }
                                }
                            }
                            // Rejected when every component was skipped, including an empty list.
                            if (entries.isEmpty()) {
                                setError("Host parser fail with wrong DNS server")
                                throw Exception()
                            }
                            function = ""
                            serverEntries = entries
                            // Summary: only counts, no target strings.
                            if (candidateCount > entries.size) {
                                if (KLLogLevel.Notify.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                                    KLLogManager.logFromCaller({ "Host server list: ${entries.size} of $candidateCount entries usable" }, KLLogLevel.Notify)
                                }
                            }
                        }
                        "script" -> {
                            val scriptNameValue = typeAndData[1].trim()
                            if (scriptNameValue.isEmpty()) {
                                setError("Host script binding has no script name")
                                throw Exception()
                            }
                            function = ""
                            type = KLHostType.Script
                            scriptName = scriptNameValue
                        }
                        else -> {
                            setError("Host parser fail")
                            throw Exception()
                        }
                    }
                } else {
                    // Example: "a.example = b.example" makes an Alias whose `function` is the
                    // target name.
                    type = KLHostType.Alias
                }
            }
        }

        // 构建正则表达式
        regex = KLUtils.regexForWildcard(domain)
    }

    private fun doh3ServiceURL(service: String): URL? {
        var serviceString = service
        val fragment = serviceString.indexOf('#')
        if (fragment >= 0) serviceString = serviceString.substring(0, fragment).trim()
        val separator = serviceString.indexOf("://")
        if (separator >= 0) {
            when (serviceString.substring(0, separator).lowercase()) {
                "https", "h3" -> serviceString = serviceString.substring(separator + 3)
                else -> return null
            }
        }
        return KLDoHEndpoint.parse(serviceString)
    }

    /** Returns the `#...` fragment of an entry, or "" when there is none. */
    private fun fragmentOf(entry: String?): String {
        // A null entry yields -1 and so returns "".
        val fragment = entry?.indexOf('#') ?: -1
        if (fragment >= 0) {
            return entry!!.substring(fragment)
        }
        return ""
    }

    private fun isValidNamedService(service: String): Boolean {
        return try {
            URL("https://" + service)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Host 可以响应该域名的路由吗?
     * 使用正则表达式匹配域名(如果正则表达式被初始化)
     * @param domain 域名
     * @return 如果可以响应该请求返回 true, 否则返回 false
     */
    fun canHandle(domain: String): Boolean {
        // A set rule takes precedence; with no rule and no regex the domain is never handled.
        setRule?.let { return KLRuleManager.hostRuleSetRuleMatches(it, domain) }
        return regex?.matches(domain) ?: false
    }

    fun canHandle(qname: String, qtype: Int): Boolean {
        // Standard DNS record types: 1 A, 5 CNAME, 28 AAAA, 65 HTTPS, 255 ANY.
        val isAddressQuery = qtype == 1 || qtype == 28 || qtype == 65 || qtype == 255
        val isSupported = when (type) {
            // Normal answers A only if it has an IPv4 address and AAAA only if it has an IPv6
            // address, so an IPv6-only host declines A queries.
            KLHostType.Normal -> (qtype == 1 && hasAddressOfFamily(false)) || (qtype == 28 && hasAddressOfFamily(true)) || qtype == 65 || qtype == 255
            KLHostType.Alias -> qtype == 1 || qtype == 5 || qtype == 28 || qtype == 65 || qtype == 255
            KLHostType.DoHService -> isAddressQuery
            KLHostType.DoTService, KLHostType.DoQService -> true
            KLHostType.DoH3Service -> isAddressQuery
            // The "syslib" resolver is limited to address queries; any other server accepts every
            // type.
            KLHostType.DNSServer -> if (DNSHost == "syslib") isAddressQuery else true
            KLHostType.Script -> isAddressQuery
            KLHostType.Unknown -> false
        }
        if (!isSupported) return false
        setRule?.let { return KLRuleManager.hostRuleSetRuleMatches(it, qname) }
        return regex?.matches(qname) ?: false
    }

    fun addressesOfFamily(isIPv6: Boolean): List<String> =
        if (addresses.isEmpty()) {
            // With no address list, falls back to the single `function` value, filtered by the
            // IPv6 flag.
            if (IPv6 == isIPv6 && function.isNotEmpty()) listOf(function) else emptyList()
        } else {
            val output = mutableListOf<String>()
            for (address in addresses) if (KLUtils.isIPv6(address) == isIPv6) output.add(address)
            output
        }

    fun hasAddressOfFamily(isIPv6: Boolean): Boolean =
        if (addresses.isEmpty()) IPv6 == isIPv6 && function.isNotEmpty()
        else addresses.any { KLUtils.isIPv6(it) == isIPv6 }

    /**
     * 转换成 CoreData 格式，所有字段都不能为空
     *
     * - `domain`, `type`, `comment` 总有值
     * - `dns`, `doh`, `doh3`, `script` 对应字段；没有值时为 ""
     * - `ips` 只对 `.Normal` / `.Alias` 类型非空（它才用到）
     */
    fun toCOMDictionary(): Map<String, Any> {
        // CoreData stores builtin DoH presets by canonical host name; custom HTTPS URLs by full URL.
        val doHValue = if (doHService in KLUtils.DoHSupportService) {
            // Relies on DoHSupportService and DoHSupportServiceName being index-aligned, so a
            // preset maps to its display name at the same index.
            KLUtils.DoHSupportServiceName[KLUtils.DoHSupportService.indexOf(doHService)]
        } else doHService
        val doH3Value = if (doH3Service in KLUtils.DoHSupportService) {
            KLUtils.DoHSupportServiceName[KLUtils.DoHSupportService.indexOf(doH3Service)]
        } else doH3Service

        val dnsValue = if (DNSHost.isBlank()) "" else DNSHost

        return mapOf(
            "domain" to domain,
            "ips" to when (type) {
                // Alias writes its target into "ips" as well, which lets the dictionary
                // constructor rebuild it through the single-ip path.
                KLHostType.Normal, KLHostType.Alias -> addresses.ifEmpty { if (function.isNotBlank()) listOf(function) else emptyList() }
                else -> emptyList()
            },
            "dns" to dnsValue,
            "doh" to doHValue,
            "doq" to doQService,
            "doh3" to doH3Value,
            "servers" to serverEntries,
            "script" to scriptName,
            "comment" to (comment ?: ""),
            "perDomainDoH" to isPerDomainDoH,
            "type" to type.objcTypeOrdinal()
        )
    }

    override fun toString(): String {
        // Precedence: several addresses, then a non-blank function, then the type-specific service
        // form.
        val return_str = if (addresses.size > 1) {
            "$domain = ${addresses.joinToString(", ")}"
        } else if (function.isNotBlank()) {
            "$domain = $function"
        } else {
            when (type){
                KLHostType.Normal, KLHostType.Alias -> "$domain = $function"
                KLHostType.DoTService ->
                    if (serverEntries.isNotEmpty()) "$domain = server:${serverEntries.joinToString(", ")}" else "$domain = dot:$DNSHost"
                KLHostType.DoQService ->
                    if (serverEntries.isNotEmpty()) "$domain = server:${serverEntries.joinToString(", ")}" else "$domain = doq:$doQService"
                // A single server is printed from serverEntries when present, and from DNSHost
                // otherwise.
                KLHostType.DNSServer -> if (serverEntries.size > 1) "$domain = server:${serverEntries.joinToString(", ")}" else "$domain = server:${serverEntries.firstOrNull() ?: DNSHost}"
                KLHostType.DoHService ->
                    if (isPerDomainDoH)
                        // A single per-domain DoH entry is printed from the normalized doHService,
                        // with the entry's own "#..." fragment added back.
                        if (serverEntries.size > 1) "$domain = server:${serverEntries.joinToString(", ")}" else "$domain = server:$doHService${fragmentOf(serverEntries.firstOrNull())}"
                    else "$domain = doh:$doHService"
                KLHostType.DoH3Service ->
                    if (serverEntries.isNotEmpty()) "$domain = server:${serverEntries.joinToString(", ")}" else "$domain = doh3:$doH3Service"
                KLHostType.Script -> "$domain = script:$scriptName"
                else -> ""
            }
        }
        return KLHostKt.withLineComment(return_str, comment)
    }

    /**
     * Result of parseAddressList: the IPs found, a mixed list to reject, or a value to hand to the
     * prefix parser.
     */
    sealed interface AddressListParse {
        class Addresses(val values: List<String>) : AddressListParse
        object Malformed : AddressListParse
        object NotAList : AddressListParse
    }

    companion object {

        /**
         * CoreData路由Host参数转表达式形式
         *
         * 优先级：`ips` > `servers` > `type`
         *
         * 约定：`perDomainDoH == true` 且 `type == .doh` → 重建 `server:` 形式。
         */
        private fun functionStringFromCOMDictionary(comDictionary: Map<String, Any?>): String {
            val function: String
            val ipsList = comDictionary["ips"] as? List<*>
            val ips = ipsList?.mapNotNull { (it as? String) }?.filter { it.isNotEmpty() } ?: emptyList()
            // When there are several ips and any of them is not an IP, only the first one is used.
            if (ips.size > 1 && ips.all { KLUtils.isIP(it) }) {
                function = ips.joinToString(", ")
            } else {
                val ipSingle = ips.firstOrNull() ?: ""
                if (ipSingle.isNotBlank()) {
                    function = ipSingle
                } else {
                    val serversList = comDictionary["servers"] as? List<*>
                    val servers = serversList?.mapNotNull { it as? String }?.filter { it.isNotEmpty() } ?: emptyList()
                    if (servers.isNotEmpty()) {
                        function = "server:" + servers.joinToString(", ")
                    } else {
                        val typeIndex = (comDictionary["type"] as? Number)?.toInt()
                        val type = typeIndex?.let { hostTypeFromObjCOrdinal(it) }
                        function = when (type) {
                            KLHostType.DNSServer -> "server:" + orEmptyString(comDictionary["dns"])
                            KLHostType.DoTService -> "dot:" + orEmptyString(comDictionary["dns"])
                            KLHostType.DoHService ->
                                if (comDictionary["perDomainDoH"] == true) "server:" + orEmptyString(comDictionary["doh"])
                                else "doh:" + orEmptyString(comDictionary["doh"])
                            KLHostType.DoQService -> "doq:" + orEmptyString(comDictionary["doq"])
                            KLHostType.DoH3Service -> "doh3:" + orEmptyString(comDictionary["doh3"])
                            KLHostType.Script -> "script:" + orEmptyString(comDictionary["script"])
                            // Used only when "ips" is empty or missing; the "function" key is read
                            // from the dictionary as given.
                            KLHostType.Alias -> orEmptyString(comDictionary["function"])
                            else -> ""
                        }
                    }
                }
            }
            return function
        }

        private fun orEmptyString(value: Any?): String = (value?.toString() ?: "")

        /**
         * Unknown ordinals return null, so the dictionary constructor keeps the parsed type for
         * them.
         */
        private fun hostTypeFromObjCOrdinal(ordinal: Int): KLHostType? = when (ordinal) {
            0 -> KLHostType.Normal
            1 -> KLHostType.Alias
            2 -> KLHostType.DNSServer
            3 -> KLHostType.DoTService
            4 -> KLHostType.DoHService
            5 -> KLHostType.DoQService
            6 -> KLHostType.DoH3Service
            7 -> KLHostType.Script
            else -> null
        }

        private fun KLHostType.objcTypeOrdinal(): Int = when (this) {
            // Unknown maps to -1, which hostTypeFromObjCOrdinal does not map back.
            KLHostType.Unknown -> -1
            KLHostType.Normal -> 0
            KLHostType.Alias -> 1
            KLHostType.DNSServer -> 2
            KLHostType.DoTService -> 3
            KLHostType.DoHService -> 4
            KLHostType.DoQService -> 5
            KLHostType.DoH3Service -> 6
            KLHostType.Script -> 7
        }

        /**
         * Keeps comma-containing service values such as "server:a, b" out of address-list parsing.
         */
        private val PREFIXED_HOST_FORMS = listOf("server:", "script:", "dot:", "doh:", "doq:", "doh3:")

        private val ENCRYPTED_SERVER_SCHEMES = listOf("tls://", "quic://", "h3://")

        /** Classifies a host value as an address list, a malformed address list, or something else. */
        private fun parseAddressList(value: String): AddressListParse = when {
            // A single IP counts as a one-address list; a value with no comma is never treated as
            // a list.
            KLUtils.isIP(value) -> AddressListParse.Addresses(listOf(value))
            "," !in value -> AddressListParse.NotAList
            value.lowercase().let { lowercased -> PREFIXED_HOST_FORMS.any { lowercased.startsWith(it) } } -> AddressListParse.NotAList
            else -> {
                var containsInvalidComponent = false
                val addresses = buildList {
                    for (component in value.split(",")) {
                        val cleaned = component.trim()
                        if (cleaned.isEmpty()) continue
                        if (!KLUtils.isIP(cleaned)) {
                            containsInvalidComponent = true
                            continue
                        }
                        add(cleaned)
                    }
                }
                when {
                    // No IP component at all means the value is not a list, e.g. an alias whose
                    // text contains a comma.
                    addresses.isEmpty() -> AddressListParse.NotAList
                    containsInvalidComponent -> AddressListParse.Malformed
                    else -> AddressListParse.Addresses(addresses)
                }
            }
        }

        private fun setRuleForKey(entry: String): Pair<KLRule, String>? {
            val uppercasedEntry = entry.uppercase()
            val prefix = when {
                uppercasedEntry.startsWith("RULE-SET:") -> "RULE-SET"
                uppercasedEntry.startsWith("DOMAIN-SET:") -> "DOMAIN-SET"
                else -> return null
            }
            // The name keeps its original case; "RULE-SET:" with nothing after it returns null.
            val name = entry.substring(prefix.length + 1)
            if (name.isEmpty()) return null
            // A rule is built as "PREFIX,name,DIRECT", and any exception from KLRule returns null.
            val rule = runCatching { KLRule("$prefix,$name,DIRECT") }.getOrNull() ?: return null
            return rule to "$prefix:$name"
        }

        internal fun encryptedServerScheme(entry: String): String? {
            val cleaned = entry.trim().lowercase()
            // Matching is case-insensitive and returns the lowercase scheme; the caller uses only
            // its length to cut the trimmed entry.
            return ENCRYPTED_SERVER_SCHEMES.firstOrNull { cleaned.startsWith(it) }
        }

        /**
         * Validate/normalize a server entry. Returns the target, its port and the text after `#`,
         * or null for an invalid entry.
         */
        fun parseServerEntry(entry: String): Triple<String, Int, String?>? {
            val target = entry.trim()
            if (target.isEmpty()) return null
            val hash = target.indexOf('#')
            // The returned suffix excludes the '#' and is null, not "", when there is no fragment.
            val suffix = if (hash >= 0) target.substring(hash + 1) else null
            val host = if (hash >= 0) target.substring(0, hash) else target
            val scheme = host.lowercase()
            return when {
                scheme.startsWith("tcp://") -> {
                    val hostPort = host.substring(6)
                    KLUtils.parsePlainDNSEndpoint(hostPort)?.takeIf { KLUtils.isIP(it.first) }?.let { (address, port) -> Triple(address, port, suffix) }
                }
                scheme.startsWith("https://") -> KLDoHEndpoint.parse(host)?.let { Triple(host, 0, suffix) }
                scheme.startsWith("http://") -> runCatching { URL(host).host }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { Triple(host, 0, suffix) }
                KLUtils.isIP(host) -> Triple(host, 0, suffix)
                // force-syslib is normalized to "syslib", while "system" and "syslib" keep their
                // lowercase keyword.
                scheme in listOf("system", "syslib", "force-syslib") -> Triple(if (scheme == "force-syslib") "syslib" else scheme, 0, suffix)
                else -> KLUtils.parsePlainDNSEndpoint(host)?.let { (address, port) -> Triple(address, port, suffix) }
            }
        }
    }
}
