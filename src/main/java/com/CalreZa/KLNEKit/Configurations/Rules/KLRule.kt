/*
 * Parses one configuration rule line into a typed rule and decides whether a connection session
 * matches it. Construction splits the line on commas and dispatches on the uppercased type name.
 * That fills type, content and direction, plus one precompiled matcher: a regex, CIDR, port
 * ranges, subnet key or inbound alternatives. Trailing option tokens are applied afterwards.
 * canHandle and verdictFor read those fields against a KLConnectSession; AND/OR/NOT rules hold
 * parsed sub-rules and combine their three-state verdicts, while RULE-SET, DOMAIN-SET and SCRIPT
 * defer to KLRuleNestedMatch.resolver. Companion factories build rules from rule-set and
 * domain-set lines without the full parser, and toString rebuilds a canonical rule line.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.Utils.CIDRUtils
import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.URLDecoder
import java.util.Locale

/**
 * With triggerParse false nothing is parsed and every field keeps its default; copy and the
 * companion factories rely on that to fill fields by hand. With parsing on, a malformed line sets
 * error and throws a plain Exception out of the constructor, so no half-built rule escapes.
 */
class KLRule(
    lineNum: Int = 0,
    oriString: String,
    noComment: Boolean = false,
    triggerParse: Boolean = true,
) : KLLine(lineNum, oriString, noComment) {

    /**
     * Stays Unknown until parsing or a factory sets it; canHandle falls to its else branch and
     * returns false for Unknown.
     */
    var type: KLRuleType = KLRuleType.Unknown
    /**
     * Stays -1 unless assigned from outside; copy carries it over unchanged.
     */
    var id: Int = -1
    /**
     * Policy name: the third comma field, the second for FINAL, the first field after ")),"' for
     * logical rules, or the factory argument for rule-set and domain-set lines.
     * applyTrailingOption reads it for pre-matching, so it must be set before options are applied.
     */
    var direction: String = ""
    /**
     * Only carried over by copy here.
     */
    var directionFactory: KLAdapterFactory? = null
    /**
     * Compiled once at parse time for wildcard, regex, process, user-agent and URL rules. Matching
     * uses containsMatchIn, so only DOMAIN-WILDCARD, which is wrapped in ^...$, must cover the
     * whole host; the other patterns may match a substring.
     */
    private var regex: Regex? = null
    /**
     * Set for IP-CIDR and IP-CIDR6 rules. canHandle force-unwraps it for the IPCIDR type, so any
     * path that sets type to IPCIDR must set this too, or matching throws.
     */
    private var ipcidr: CIDRUtils? = null
    /**
     * Set only when SRC-IP content is a CIDR; a plain SRC-IP address leaves it null and is
     * compared as a string instead.
     */
    private var srcIPCIDR: CIDRUtils? = null
    /**
     * Children of AND/OR/NOT rules, each a full KLRule parsed with the placeholder policy. Empty
     * for every other type.
     */
    private var subRules: List<KLRule> = emptyList()
    /**
     * Which network property a SUBNET rule compares; null for other types, which makes
     * subnetKeyName return an empty string.
     */
    private var subnetKey: KLSubnetKey? = null
    /**
     * Inclusive ranges from parsePortRanges; a port matches when it falls in any of them. Null for
     * non-port types.
     */
    private var portRanges: List<IntRange>? = null
    /**
     * IN-TYPE values stored uppercased and IN-USER values stored as written. Matching is exact
     * list membership, so IN-USER stays case-sensitive.
     */
    private var inboundAlternatives: List<String> = emptyList()
    // Set only for PROCESS-NAME rules whose content contains a '/'.
    private var processNamePathPattern: String? = null

    /**
     * Only carried over by copy in this code.
     */
    var IPv4: Boolean = true
    /**
     * Restricts IP, GEOIP and IP-ASN matching to addresses the session did not resolve itself (see
     * noResolveSkips). The trailing-option path only accepts it for NO_RESOLVE_TYPES.
     */
    var noResolve: Boolean = false
    /**
     * Recorded and written back by toString; the matching code here does not read it.
     */
    var forceRemoteDNS: Boolean = false
    /**
     * Lets domain-type rules also try the HTTP Host header in hostMatches. applyTrailingOption
     * sets it for any type, but only domain types consult it.
     */
    var extendedMatching: Boolean = false
    /**
     * Set only when the direction is in the reject family.
     */
    var preMatching: Boolean = false
    /**
     * -1 means not set; toString writes it only when positive, and only RULE-SET and DOMAIN-SET
     * accept it.
     */
    var updateInterval: Int = -1
    /**
     * Accepted only on FINAL rules and written back as ",dns-failed".
     */
    var dnsFailed: Boolean = false
    var notificationText: String? = null
    /**
     * Seconds. toString emits it only when notificationText is set and the value differs from the
     * default.
     */
    var notificationInterval: Double = DEFAULT_NOTIFICATION_INTERVAL
    /**
     * Set from outside; copied and serialized nowhere else here.
     */
    var synthetic: Boolean = false
    /**
     * The injection flags are read only through runtimeRegion.
     */
    var runtimeInjected: Boolean = false
    var moduleInjected: Boolean = false
    var userInjected: Boolean = false
    /**
     * The source fields below are only carried over by copy in this code.
     */
    var matchSource: String? = null
    var ruleSetSource: String? = null
    var scriptRuleResult: String?  = null

    init {
        // parseRule reads the inherited string rather than the constructor argument, except
        // DOMAIN-SET, which also consults oriString.
        if (triggerParse) parseRule(oriString)
    }

    /**
     * Convenience form with line number -1 that always parses, so it throws on a bad line.
     */
    constructor(oriString: String) : this(-1, oriString, false, true)
    /**
     * Rebuilds from an existing KLLine by reparsing its original text, not by copying parsed
     * fields.
     */
    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment, true)

    /**
     * Hands out the held sub-rule list itself; callers building cache keys must not treat it as a
     * private copy.
     */
    internal fun subRulesForCacheKey(): List<KLRule> = subRules

    // Where the rule originated (runtime / user / module / configuration).
    val runtimeRegion: KLRuleRuntimeRegion
        get() = when {
            // A rule with several flags set takes the first match in this order: runtime, then
            // user, then module. With none set it is Configuration.
            runtimeInjected -> KLRuleRuntimeRegion.Front
            userInjected -> KLRuleRuntimeRegion.User
            moduleInjected -> KLRuleRuntimeRegion.Module
            else -> KLRuleRuntimeRegion.Configuration
        }

    /**
     * Gives the key and value joined by a colon. For example, SUBNET,SSID:Home,DIRECT yields
     * "SSID:Home". Non-SUBNET rules give null.
     */
    fun getSubnetSelector(): String? {
        if (type != KLRuleType.Subnet) return null
        return subnetKeyName() + ":" + content.orEmpty()
    }

    /**
     * Builds the copy with parsing off, so a rule whose text would now fail still copies cleanly.
     * Sub-rules are copied recursively, but the regex, CIDR objects, port ranges and alternatives
     * list are shared by reference. Any new field must be added here or copies silently lose it.
     */
    fun copy(): KLRule {
        val copy = KLRule(lineNum, oriString, noComment, false)
        copy.string = string
        copy.comment = comment
        copy.error = error
        copy.content = content
        copy.id = id
        copy.type = type
        copy.direction = direction
        copy.directionFactory = directionFactory
        copy.IPv4 = IPv4
        copy.noResolve = noResolve
        copy.forceRemoteDNS = forceRemoteDNS
        copy.extendedMatching = extendedMatching
        copy.preMatching = preMatching
        copy.updateInterval = updateInterval
        copy.dnsFailed = dnsFailed
        copy.notificationText = notificationText
        copy.notificationInterval = notificationInterval
        copy.synthetic = synthetic
        copy.runtimeInjected = runtimeInjected
        copy.moduleInjected = moduleInjected
        copy.userInjected = userInjected
        copy.matchSource = matchSource
        copy.ruleSetSource = ruleSetSource
        copy.scriptRuleResult = scriptRuleResult
        copy.regex = regex
        copy.ipcidr = ipcidr
        copy.srcIPCIDR = srcIPCIDR
        copy.subRules = subRules.map { it.copy() }
        copy.subnetKey = subnetKey
        copy.portRanges = portRanges
        copy.inboundAlternatives = inboundAlternatives
        copy.processNamePathPattern = processNamePathPattern
        return copy
    }

    // Parser.
    private fun parseRule(oriString: String) {
        // There is no quoting, so a comma inside a value splits it. Regex and URL values
        // containing commas therefore break the field layout here, unlike the rule-set path, which
        // rejoins them.
        val fields = string.split(",")
        // A lone token such as "FINAL" has one field and is rejected before the type is known.
        if (fields.size < 2) {
            error = "Rule illegal"
            throw Exception(error)
        }
        // Locale.ROOT keeps type names stable under locales whose case rules differ, such as
        // Turkish dotted and dotless i.
        val typeName = fields[0].uppercase(Locale.ROOT)
        // Logical rules are handled before the field-count check, because their content is cut
        // from the raw string rather than from fields.
        if (typeName == "OR" || typeName == "AND" || typeName == "NOT") {
            parseLogical(typeName)
            return
        }
        // Only FINAL may omit the third field, for example "FINAL,DIRECT".
        if (fields.size < 3 && typeName != "FINAL") {
            error = "Rule illegal"
            throw Exception(error)
        }

        // For FINAL this is the policy name, which also becomes direction below.
        content = fields[1]
        if (content!!.isEmpty()) {
            error = "Rule Content illegal"
            throw Exception(error)
        }

        // Type branches may throw their own, more specific error first; this message covers only
        // names no branch recognizes.
        if (!parseTyped(typeName, fields, oriString)) {
            error = "Unknown rule type"
            throw Exception(error)
        }

        // Unlike the logical path, the direction here is not trimmed.
        direction = if (type == KLRuleType.Final) fields[1] else fields[2]

        // Trailing options, e.g. no-resolve.
        val start = if (type == KLRuleType.Final) 2 else 3
        // Every field after the direction is offered as an option, including ones parseTyped
        // already inspected at index 3; setting a flag twice is harmless.
        for (i in start until fields.size) {
            applyTrailingOption(fields[i])
        }
    }

    // Guards logical (AND/OR/NOT) rule parsing against unbounded nesting; the depth is
    // tracked per thread because sub-rules are parsed recursively on the same thread.
    private fun parseLogical(s: String) {
        // The counter is shared by every rule parsed on this thread, so the parent and its
        // recursively constructed sub-rules see one running depth.
        val depthRef = logicalDepth
        val current = depthRef.get()
        // The top-level logical rule runs at depth 0. A logical rule nested eight levels below it
        // sees 8 and fails. The exception propagates through each parent's sub-rule constructor,
        // so the whole line is rejected.
        if (current >= MAX_LOGICAL_NESTING_DEPTH) {
            error = "Logical Rule parser fail: max nesting depth exceeded"
            throw Exception(error)
        }
        depthRef.set(current + 1)
        try {
            parseLogicalAtCurrentDepth(s)
        } finally {
            // Restoring in finally keeps a failed parse from leaving the thread's counter raised
            // for the next line parsed on it.
            depthRef.set(current)
        }
    }

    /**
     * Example: "AND,((DOMAIN,a.com),(DST-PORT,443)),Proxy,no-resolve". rest starts after "AND,",
     * content becomes "((DOMAIN,a.com),(DST-PORT,443))" and args become ["Proxy","no-resolve"].
     * Because s.length is used, the lowercase "and," prefix is cut the same way.
     */
    private fun parseLogicalAtCurrentDepth(s: String) {
        val rest = string.substring(s.length + 1)
        // The last "))," is taken, so closing pairs of nested logical sub-rules inside the content
        // do not end it early.
        val endIndex = rest.lastIndexOf(")),")
        if (endIndex < 0) {
            error = "Logical Rule parser fail"
            throw Exception(error)
        }
        // The +2 keeps the two closing parentheses inside content and drops the comma.
        content = rest.substring(0, endIndex + 2)

        // Everything after "))," is the policy followed by options; the +3 skips past the comma.
        val args = rest.substring(endIndex + 3).split(",")
        direction = args.first().trim()
        if (direction.isEmpty()) {
            error = "Logical Rule parser fail"
            throw Exception(error)
        }

        val contentStr = content!!
        // Checks that the outer double parentheses are present before stripping them.
        if (!contentStr.startsWith("((") || !contentStr.endsWith("))")) {
            error = "Logical Rule parser fail"
            throw Exception(error)
        }

        // For the example this leaves "DOMAIN,a.com),(DST-PORT,443", which splitLogicalSubRules
        // cuts at each "),(" boundary.
        val subContent = contentStr.substring(2, contentStr.length - 2)
        subRules = if (subContent.isEmpty()) {
            emptyList()
        } else {
            // Each part is given a placeholder policy so it passes the three-field check. Building
            // a sub-rule recurses through parseRule, and any sub-rule error aborts this rule.
            splitLogicalSubRules(subContent).map { KLRule(subRuleStringWithPlaceholderPolicy(it)) }
        }

        // AND and OR accept any number of sub-rules, including none from "(())". NOT accepts
        // exactly one; a NOT with zero or two sub-rules is rejected here.
        val type = when {
            s == "AND" -> KLRuleType.AND
            s == "OR"  -> KLRuleType.OR
            subRules.size == 1 -> KLRuleType.NOT
            else -> {
                error = "NOT Rule parser fail"
                throw Exception(error)
            }
        }

        // Trailing options, e.g. no-resolve.
        this.type = type
        // Index 0 is the direction, so options start at index 1.
        for (i in 1 until args.size) {
            applyTrailingOption(args[i])
        }
    }

    // Dispatches on the rule type name; returns false for an unknown type.
    private fun parseTyped(
        typeName: String,
        fields: List<String>,
        oriString: String,
    ): Boolean {
        when (typeName) {

            "DOMAIN" -> {
                // Lowercased so it can be compared exactly with the lowercased host in
                // hostMatches.
                type = KLRuleType.Domain
                content = content!!.lowercase(Locale.ROOT)
                // Only the fourth field is checked here. Later fields still reach
                // applyTrailingOption, which sets the same flags.
                parseDomainOptions(fields)
            }
            "DOMAIN-SUFFIX" -> {
                type = KLRuleType.DomainSuffix
                // A leading "+." or "." is dropped, so "+.Example.com" is stored as "example.com".
                // Matching then accepts "example.com" and "a.example.com".
                content = normalizedSuffixDomain(content!!.lowercase(Locale.ROOT))
                parseDomainOptions(fields)
            }
            "DOMAIN-KEYWORD" -> parseDomainKeyword(fields)
            "DOMAIN-WILDCARD" -> {
                type = KLRuleType.DomainWildcard
                content = content!!.lowercase(Locale.ROOT)
                parseDomainOptions(fields)
                try {
                    // The pattern from KLUtils is wrapped in anchors, so with containsMatchIn the
                    // wildcard has to cover the whole host rather than any part of it.
                    val pattern = KLUtils.regexForWildcard(content!!).pattern
                    regex = Regex("^$pattern$", RegexOption.IGNORE_CASE)
                } catch (e: Exception) {
                    error = "Rule DOMAIN-WILDCARD parser fail, illegal pattern"
                    throw Exception(error)
                }
            }
            "SRC-PORT" -> {
                type = KLRuleType.SRCPort
                // Null from parsePortRanges means at least one part was malformed, and the whole
                // rule is rejected.
                portRanges = parsePortRanges(content!!)
                    ?: run { error = "Rule SRC-PORT parser fail, illegal port number"; throw Exception(error) }
            }
            "DST-PORT" -> return parseDestPort()
            "DEST-PORT" -> return parseDestPort()
            "IN-PORT" -> {
                type = KLRuleType.InPort
                portRanges = parsePortRanges(content!!)
                    ?: run { error = "Rule IN-PORT parser fail, illegal port number"; throw Exception(error) }
            }
            "SRC-IP" -> {
                type = KLRuleType.SRCIP
                // The CIDR form is tested first; a plain address is kept as a lowercased string
                // for direct comparison with the session's source IP.
                if (KLUtils.isIPCIDR(content!!)) {
                    srcIPCIDR = CIDRUtils(content!!)
                } else if (KLUtils.isIP(content!!)) {
                    content = content!!.lowercase(Locale.getDefault())
                } else {
                    error = "Rule SRC-IP parser fail, illegal IP"
                    throw Exception(error)
                }
            }
            "SUBNET" -> {
                type = KLRuleType.Subnet
                // limit = 2 keeps colons inside the value, so "BSSID:aa:bb:cc:dd:ee:ff" splits
                // into "BSSID" and "aa:bb:cc:dd:ee:ff".
                val tmpSubnetStrArr = content!!.split(":", limit = 2)
                if (tmpSubnetStrArr.size != 2 || tmpSubnetStrArr[1].isEmpty()) {
                    error = "Rule SUBNET parser fail"
                    throw Exception(error)
                }
                subnetKey = when (tmpSubnetStrArr[0].uppercase(Locale.ROOT)) {
                    "MCCMNC" -> {
                        // MCCMNC is accepted so configurations still load, but canHandle returns
                        // false for it. The notice is logged only when Notify passes the file log
                        // level and logging is not switched off.
                        val level = KLLogLevel.Notify
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "SUBNET MCCMNC rules are not supported and never match" }, level)
                        }
                        KLSubnetKey.MCCMNC
                    }
                    "SSID"   -> KLSubnetKey.SSID
                    "ROUTER" -> KLSubnetKey.Router
                    "TYPE"   -> KLSubnetKey.Type
                    "BSSID"  -> KLSubnetKey.BSSID
                    else -> { error = "Rule SUBNET parser fail, unknown key"; throw Exception(error) }
                }
                // The value keeps its original case; matching uppercases both sides.
                content = tmpSubnetStrArr[1]
            }
            "IN-USER" -> {
                type = KLRuleType.InUser
                // "alice/bob" becomes ["alice","bob"], and the inbound user must equal one of them
                // exactly.
                inboundAlternatives = slashSeparatedValues(content.orEmpty())
            }
            "IN-NAME" -> type = KLRuleType.InName
            "IN-TYPE" -> {
                type = KLRuleType.InType
                // Uppercased so matching can compare against the session's uppercased inbound
                // type.
                content = content!!.uppercase(Locale.ROOT)
                inboundAlternatives = slashSeparatedValues(content!!)
            }
            "PROCESS-PATH" -> {
                type = KLRuleType.ProcessPath
                parseForceRemoteDNS(fields)
                try { regex = KLUtils.regexForWildcard(content!!, true) }
                catch (e: Exception) {
                    error = "Rule PROCESS-PATH parser fail, illegal regex"
                    throw Exception(error)
                }
            }
            "PROCESS-NAME" -> {
                type = KLRuleType.ProcessName
                parseForceRemoteDNS(fields)
                // Content containing '/' is matched against the process path; a trailing '/'
                // gets a '*' appended.
                if (content!!.contains("/")) {
                    val contentStr = if (content!!.endsWith("/")) "$content*" else content!!
                    processNamePathPattern = contentStr
                }
                // A path-shaped rule compiles the path pattern, and any other rule compiles its
                // name. canHandle chooses the session field by the same test.
                try { regex = KLUtils.regexForWildcard(processNamePathPattern ?: content!!, true) }
                catch (e: Exception) {
                    error = "Rule USER-AGENT parser fail, illegal regex"
                    throw Exception(error)
                }
            }
            "PROCESS-NAME-REGEX" -> {
                type = KLRuleType.ProcessNameRegex
                parseForceRemoteDNS(fields)
                // Raw regex text, compiled case-insensitively; it is not anchored.
                try { regex = Regex(content!!, RegexOption.IGNORE_CASE) }
                catch (e: Exception) {
                    error = "Rule PROCESS-NAME-REGEX parser fail, illegal regex"
                    throw Exception(error)
                }
            }
            "PROTOCOL" -> parseProtocol()
            "NETWORK" -> parseProtocol()
            "USER-AGENT" -> {
                type = KLRuleType.UserAgent
                // Same check as parseForceRemoteDNS, done inline.
                if (fields.size > 3 && fields[3].lowercase(Locale.ROOT) == "force-remote-dns") forceRemoteDNS = true
                try { regex = KLUtils.regexForWildcard(content!!, true) }
                catch (e: Exception) {
                    error = "Rule USER-AGENT parser fail, illegal regex"
                    throw Exception(error)
                }
            }
            "URL-REGEX" -> {
                type = KLRuleType.URLRegex
                if (fields.size > 3 && fields[3].lowercase(Locale.ROOT) == "force-remote-dns") forceRemoteDNS = true
                try { regex = Regex(content!!, RegexOption.IGNORE_CASE) }
                catch (e: Exception) {
                    error = "Rule URL-REGEX parser fail, illegal regex"
                    throw Exception(error)
                }
            }
            "DOMAIN-MATCH" -> parseDomainKeyword(fields)
            "DOMAIN-REGEX" -> {
                type = KLRuleType.DomainRegex
                // The pattern text is lowercased before compiling, so the compiled regex comes
                // from the lowercased form.
                content = content!!.lowercase(Locale.ROOT)
                parseDomainOptions(fields)
                try { regex = Regex(content!!, RegexOption.IGNORE_CASE) }
                catch (e: Exception) {
                    error = "Rule DOMAIN-REGEX parser fail, illegal regex"
                    throw Exception(error)
                }
            }
            "GEOIP" -> {
                type = KLRuleType.GEOIP
                // Uppercased country code; "UNKNOWN" bypasses the support check and matches
                // addresses with no country.
                content = content!!.uppercase(Locale.ROOT)
                if (content != "UNKNOWN" && !KLGEOIP.supportCountryCode(content!!)) {
                    error = "Rule GEOIP parser fail, illegal country code"
                    throw Exception(error)
                }
                if (fields.size > 3 && fields[3].lowercase(Locale.ROOT) == "no-resolve") noResolve = true
            }
            "IP-ASN" -> {
                type = KLRuleType.IPASN
                // "AS13335" and "as13335" become "13335"; a bare number passes through.
                val stripped = stripASNPrefix(content!!)
                // "UNKNOWN" matches destinations without a resolved ASN.
                if (stripped.uppercase(Locale.ROOT) == "UNKNOWN") {
                    content = "UNKNOWN"
                } else {
                    val asnNumber = stripped.toLongOrNull()
                    // The round trip rejects zero, negatives, a leading "+" and leading zeros:
                    // "007" parses to 7, which prints as "7" and does not equal "007".
                    if (asnNumber == null || asnNumber <= 0 || asnNumber.toString() != stripped) {
                        error = "Rule IP-ASN parser fail, illegal ASN"
                        throw Exception(error)
                    }
                    content = stripped
                }
                if (fields.size > 3 && fields[3].lowercase(Locale.ROOT) == "no-resolve") noResolve = true
            }
            "HOSTNAME-TYPE" -> {
                type = KLRuleType.HostnameType
                // Canonical forms are A, AAAA, DOMAIN and SIMPLE; "ipv4" becomes "A" and "IPv6"
                // becomes "AAAA".
                content = canonicalHostnameTypeValue(content!!)
                if (content == null) {
                    error = "Rule HOSTNAME-TYPE parser fail, value must be A, AAAA, IPv4, IPv6, DOMAIN or SIMPLE"
                    throw Exception(error)
                }
            }
            "IP-CIDR" -> parseIpCidr(fields, Locale.ROOT)
            "IP-CIDR6" -> parseIpCidr(fields, Locale.ROOT)
            "RULE-SET" -> {
                // Built-in SYSTEM and LAN are canonicalized to uppercase, URLs are kept exactly as
                // written, and anything else is trimmed.
                type = KLRuleType.RuleSet
                val raw = content ?: ""
                val lower = raw.lowercase(Locale.getDefault())
                when {
                    lower == "system" || lower == "lan" -> content = lower.uppercase(Locale.getDefault())
                    lower.startsWith("http://") || lower.startsWith("https://") -> content = raw
                    else -> content = raw.trim()
                }
            }
            "DOMAIN-SET" -> {
                // URLs are kept as written; other values prefer the trimmed second field of the
                // original line.
                type = KLRuleType.DomainSet
                val raw = content ?: ""
                val lower = raw.lowercase(Locale.getDefault())
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    content = raw
                } else {
                    // Non-URL form takes the second comma-separated field of the original line.
                    content = oriString.split(",").getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
                        ?: raw.trim()
                }
            }
            "SCRIPT" -> type = KLRuleType.Script
            "FINAL" -> type = KLRuleType.Final
            else -> return false
        }

        return true
    }

    /**
     * IP-CIDR and IP-CIDR6 share one type, so toString writes both back as "IP-CIDR".
     */
    private fun parseIpCidr(fields: List<String>, locale: Locale) {
        type = KLRuleType.IPCIDR
        // Any CIDRUtils failure becomes a format error, which ensures ipcidr is non-null for the
        // force-unwrap in canHandle.
        try { ipcidr = CIDRUtils(content!!) }
        catch (e: Exception) {
            error = "Rule IP-CIDR parser fail, IP-CIDR format error"
            throw Exception(error)
        }
        if (fields.size > 3 && fields[3].lowercase(locale) == "no-resolve") noResolve = true
    }

    private fun parseForceRemoteDNS(fields: List<String>) {
        if (fields.size > 3 && fields[3].lowercase(Locale.ROOT) == "force-remote-dns") forceRemoteDNS = true
    }

    /**
     * Looks only at the fourth field, e.g. "DOMAIN,a.com,P,force-remote-dns"; an unknown option
     * there is ignored.
     */
    private fun parseDomainOptions(fields: List<String>) {
        if (fields.size > 3) {
            val opt = fields[3].lowercase(Locale.ROOT)
            when (opt) {
                "force-remote-dns" -> forceRemoteDNS = true
                "extended-matching" -> extendedMatching = true
            }
        }
    }

    /**
     * Rule-set variant that scans the joined, lowercased option string for substrings rather than
     * exact tokens.
     */
    private fun parseDomainOptionsFast(opts: String) {
        if (opts.contains("force-remote-dns")) forceRemoteDNS = true
        if (opts.contains("extended-matching")) extendedMatching = true
    }

    private fun parseDomainKeyword(fields: List<String>) {
        type = KLRuleType.DomainKeyword
        content = content!!.lowercase(Locale.ROOT)
        parseDomainOptions(fields)
    }

    /**
     * Either succeeds and returns true or throws; DST-PORT and DEST-PORT both land here.
     */
    private fun parseDestPort(): Boolean {
        type = KLRuleType.DestPort
        portRanges = parsePortRanges(content!!)
            ?: run { error = "Rule DEST-PORT parser fail, illegal port number"; throw Exception(error) }
        return true
    }

    // Splits the inner part of a logical rule into its "(...)" sub-rule strings.
    private fun splitLogicalSubRules(inner: String): List<String> {
        // Tracks parentheses depth and splits only where a closing parenthesis brings depth to
        // zero or below and is followed by optional spaces, a comma and an opening parenthesis.
        // For "AND,((A,1),(B,2))),(C,3" the split falls after the third ')', giving
        // "AND,((A,1),(B,2))" and "C,3", so nested logical rules stay whole.
        val subRules = mutableListOf<String>()
        var depth = 0
        var start = 0
        var i = 0
        while (i < inner.length) {
            val c = inner[i]
            if (c == '(') {
                depth++
            } else if (c == ')') {
                // The first sub-rule's closing ')' has no matching '(' in the stripped inner text,
                // so depth goes to -1; hence the test is <= 0 rather than == 0.
                depth--
                if (depth <= 0) {
                    var j = i + 1
                    while (j < inner.length && inner[j].isWhitespace()) j++
                    if (j < inner.length && inner[j] == ',') {
                        j++
                        while (j < inner.length && inner[j].isWhitespace()) j++
                        if (j < inner.length && inner[j] == '(') {
                            val part = inner.substring(start, i)
                            if (part.isNotEmpty()) subRules.add(part)
                            // Resetting depth and jumping i to the '(' (then i++) starts the next
                            // part just after that parenthesis.
                            start = j + 1
                            depth = 0
                            i = j
                        }
                    }
                }
            }
            i++
        }
        // The last part has no following "),(" and is added here.
        if (start < inner.length) {
            val rest = inner.substring(start)
            if (rest.isNotEmpty()) subRules.add(rest)
        }
        return subRules
    }

    /**
     * Public matching that treats RULE-SET, DOMAIN-SET and SCRIPT as non-matching; only verdictFor
     * passes true to reach the nested resolver.
     */
    fun canHandle(session: KLConnectSession): Boolean = canHandle(session, treatNestedAsMatch = false)

    private fun canHandle(session: KLConnectSession, treatNestedAsMatch: Boolean): Boolean {
        when (type) {
            // Sessions without a host fail every domain-type rule before hostMatches, even with
            // extended-matching.
            KLRuleType.Domain -> return if (!session.host.isNullOrEmpty()) {
                hostMatches(session, exactDomain = true)
            } else false
            KLRuleType.DomainSuffix -> return if (!session.host.isNullOrEmpty()) {
                // The leading dot prevents partial labels: "example.com" matches "a.example.com"
                // but not "badexample.com".
                hostMatches(session, matches = { h -> h == content || h.endsWith(".$content") })
            } else false
            KLRuleType.DomainKeyword -> return if (!session.host.isNullOrEmpty()) {
                hostMatches(session, matches = { h -> h.contains(content!!) })
            } else false
            KLRuleType.DomainWildcard, KLRuleType.DomainRegex -> return if (!session.host.isNullOrEmpty()) {
                hostMatches(session, matches = { h -> regex?.containsMatchIn(h) == true })
            } else false
            KLRuleType.SRCIP -> {
                // An exact string match is tried first, then the CIDR range if one was parsed.
                val src = session.ruleSourceIP
                if (src.isNullOrEmpty()) return false
                if (src == content) return true
                val cidr = srcIPCIDR ?: return false
                return cidr.isInRange(src)
            }
            KLRuleType.IPCIDR -> {
                // Checked before the empty-address test, so a no-resolve rule declines a locally
                // resolved address outright.
                if (noResolveSkips(session)) return false
                if (session.ipAddress.isNullOrEmpty()) return false
                // Not null-safe by itself; relies on ipcidr being set whenever type is IPCIDR.
                return ipcidr!!.isInRange(session.ipAddress)
            }
            KLRuleType.GEOIP -> {
                if (noResolveSkips(session)) return false
                if (session.ipAddress.isNullOrEmpty()) return false
                val country = KLGEOIP.lookupCountryCode(session.ipAddress!!)
                // With content "UNKNOWN", a null or empty lookup is a match; otherwise the
                // looked-up code must equal content exactly.
                return if (content == "UNKNOWN") country.isNullOrEmpty()
                else !country.isNullOrEmpty() && country == content
            }
            KLRuleType.IPASN -> {
                if (noResolveSkips(session)) return false
                if (session.ipAddress.isNullOrEmpty()) return false
                val asn = KLASN.lookupASN(session.ipAddress!!)
                // A null or non-positive ASN counts as unknown. Otherwise content such as "13335"
                // is compared as a Long.
                return if (content == "UNKNOWN") (asn == null || asn <= 0L)
                else asn == content?.toLongOrNull()
            }
            KLRuleType.HostnameType -> {
                // A and AAAA compare the session's DNS record type. DOMAIN and SIMPLE inspect the
                // host: brackets are stripped, and any host that parses as an address fails.
                // DOMAIN then accepts any name; SIMPLE only dotless names, so "printer" matches
                // SIMPLE while "a.com" matches only DOMAIN.
                return if (content != "DOMAIN" && content != "SIMPLE") {
                    session.dnsRecordType.let { !it.isNullOrEmpty() && it.uppercase(Locale.ROOT) == content }
                } else {
                    val host = session.host
                    val stripped = host?.removeSurrounding("[", "]")
                    if (stripped.isNullOrEmpty()) false
                    else if (KLUtils.dnsRecordTypeForAddress(stripped) != null) false
                    else content != "SIMPLE" || host?.contains('.') != true
                }
            }
            KLRuleType.ProcessName -> {
                // Path-shaped patterns match the process path; others match the process identity.
                return if (processNamePathPattern != null) {
                    val path = session.processPath
                    if (path.isNullOrEmpty()) false
                    else regex?.containsMatchIn(path) ?: false
                } else processIdentityMatches(session)
            }
            KLRuleType.ProcessNameRegex -> return processIdentityMatches(session)
            KLRuleType.ProcessPath -> {
                val path = session.processPath
                return if (path.isNullOrEmpty()) false
                else regex?.containsMatchIn(path) ?: false
            }
            KLRuleType.URLRegex -> {
                // Matches against the session's match URL, unanchored.
                val matchURL = session.matchURL
                if (matchURL.isNullOrEmpty()) return false
                val tmpURL: String = matchURL
                return regex?.containsMatchIn(tmpURL) ?: false
            }
            KLRuleType.UserAgent -> {
                // Reads only the User-Agent header; a missing header, empty value or missing regex
                // is a non-match.
                if (session.httpHeader == null) return false
                val ua = session.httpHeader?.headerFor("User-Agent")
                if (ua.isNullOrEmpty() || regex == null) return false
                return regex!!.containsMatchIn(ua)
            }
            KLRuleType.Protocol -> return protocolMatches(session)
            KLRuleType.Subnet -> {
                // MCCMNC returns false straight away; a null key yields null and fails at the
                // empty check.
                val value: String? = when (subnetKey) {
                    KLSubnetKey.Type   -> session.networkType
                    KLSubnetKey.BSSID  -> session.wifiBSSID
                    KLSubnetKey.SSID   -> session.wifiSSID
                    KLSubnetKey.Router -> session.routerIP
                    KLSubnetKey.MCCMNC -> return false
                    null -> null
                }
                if (value.isNullOrEmpty()) return false
                // Both sides are uppercased, so SSID, BSSID and router comparisons ignore case.
                return value.uppercase(Locale.ROOT) == content!!.uppercase(Locale.ROOT)
            }
            KLRuleType.InType -> {
                // The session type is uppercased to meet the uppercased alternatives stored at
                // parse time.
                val inboundType = session.inboundType ?: return false
                val uppercasedType = inboundType.uppercase(Locale.ROOT)
                return inboundAlternatives.isNotEmpty() && inboundAlternatives.contains(uppercasedType)
            }
            KLRuleType.InUser -> {
                // Exact, case-sensitive membership; no normalization is applied to the inbound
                // user.
                val inboundUser = session.inboundUser ?: return false
                return inboundAlternatives.isNotEmpty() && inboundAlternatives.contains(inboundUser)
            }
            KLRuleType.InName -> {
                // Plain equality, so a null inbound name never matches a parsed rule, whose
                // content is non-empty.
                return session.inboundName == content
            }
            KLRuleType.Script -> {
                // SCRIPT only matches through the nested script resolver.
                if (!treatNestedAsMatch) return false
                // With no resolver installed the result is false.
                return KLRuleNestedMatch.resolver?.nestedScriptMatches(this, session) ?: false
            }
            KLRuleType.DestPort -> {
                // Example: DEST-PORT,>1024 holds 1025..65535, so port 443 fails and 8080 matches.
                val port = session.port ?: return false
                val ranges = portRanges ?: return false
                if (ranges.isEmpty()) return false
                return ranges.any { port in it }
            }
            KLRuleType.SRCPort -> {
                // Same logic as DEST-PORT, applied to the source port.
                val port = session.ruleSourcePort ?: return false
                val ranges = portRanges ?: return false
                if (ranges.isEmpty()) return false
                return ranges.any { port in it }
            }
            KLRuleType.InPort -> {
                // Same logic, applied to the local proxy port the connection arrived on.
                val port = session.proxyPort ?: return false
                val ranges = portRanges ?: return false
                if (ranges.isEmpty()) return false
                return ranges.any { port in it }
            }
            KLRuleType.RuleSet, KLRuleType.DomainSet -> {
                if (!treatNestedAsMatch) return false
                // DOMAIN-SET never matches sessions whose original destination is an IP.
                if (type == KLRuleType.DomainSet && session.oriIsIP) return false
                return KLRuleNestedMatch.resolver?.nestedRuleSetMatches(this, session) ?: false
            }
            KLRuleType.AND, KLRuleType.OR, KLRuleType.NOT -> {
                // Undecided folds into false here; callers that need to wait use
                // waitsForAddressOfSession.
                return verdictFor(session) == KLRuleVerdict.Yes
            }
            else -> return false
        }
    }

    // Three-state verdict: a rule may still wait for the destination address.
    internal fun verdictFor(session: KLConnectSession): KLRuleVerdict {
        // AND returns No on the first No; otherwise any Undecided child makes the whole result
        // Undecided. With DOMAIN matching (Yes) and an IP-CIDR child still lacking an address
        // (Undecided), AND is Undecided; if DOMAIN is No, AND is No. OR mirrors this, returning
        // Yes on the first Yes.
        return when (type) {
            KLRuleType.AND -> {
                if (subRules.isEmpty()) KLRuleVerdict.No
                else {
                    var result = KLRuleVerdict.Yes
                    for (sub in subRules) {
                        when (sub.verdictFor(session)) {
                            KLRuleVerdict.No -> { return KLRuleVerdict.No }
                            KLRuleVerdict.Undecided -> result = KLRuleVerdict.Undecided
                            KLRuleVerdict.Yes -> {}
                        }
                    }
                    result
                }
            }
            KLRuleType.OR -> {
                var result = KLRuleVerdict.No
                for (sub in subRules) {
                    when (sub.verdictFor(session)) {
                        KLRuleVerdict.Yes -> { return KLRuleVerdict.Yes }
                        KLRuleVerdict.Undecided -> result = KLRuleVerdict.Undecided
                        KLRuleVerdict.No -> {}
                    }
                }
                result
            }
            KLRuleType.NOT -> {
                // NOT swaps Yes and No and passes Undecided through, since the child's outcome is
                // not yet known.
                if (subRules.size != 1) KLRuleVerdict.No
                else when (subRules.first().verdictFor(session)) {
                    KLRuleVerdict.No        -> KLRuleVerdict.Yes
                    KLRuleVerdict.Undecided -> KLRuleVerdict.Undecided
                    KLRuleVerdict.Yes       -> KLRuleVerdict.No
                }
            }
            // Only RULE-SET may answer Undecided, and only when the resolver reports that it is
            // waiting for an address; DOMAIN-SET is decided from names alone.
            KLRuleType.RuleSet, KLRuleType.DomainSet -> {
                when {
                    canHandle(session, true) -> KLRuleVerdict.Yes
                    type == KLRuleType.RuleSet &&
                        KLRuleNestedMatch.resolver?.nestedRuleSetWaitsForAddress(this, session) == true -> KLRuleVerdict.Undecided
                    else -> KLRuleVerdict.No
                }
            }
            else -> when {
                // The wait check runs first, so an IP rule without an address yet reports
                // Undecided rather than No.
                waitsForAddress(session) -> KLRuleVerdict.Undecided
                canHandle(session, true) -> KLRuleVerdict.Yes
                else -> KLRuleVerdict.No
            }
        }
    }

    // Logical rules wait when their verdict is still undecided.
    fun waitsForAddressOfSession(session: KLConnectSession): Boolean = when (type) {
        // Non-logical rules use waitsForAddress, which returns false for RULE-SET and DOMAIN-SET;
        // their waiting shows only through a parent's verdictFor.
        KLRuleType.AND, KLRuleType.OR, KLRuleType.NOT -> verdictFor(session) == KLRuleVerdict.Undecided
        else -> waitsForAddress(session)
    }

    /**
     * IP-based rules wait when they have no address and no-resolve does not exclude them. A and
     * AAAA HOSTNAME-TYPE rules wait for a DNS record type when the destination is a non-empty name
     * rather than an IP.
     */
    private fun waitsForAddress(session: KLConnectSession): Boolean = when (type) {
        KLRuleType.IPCIDR, KLRuleType.GEOIP, KLRuleType.IPASN -> {
            !noResolveSkips(session) && session.ipAddress.isNullOrEmpty()
        }
        KLRuleType.HostnameType -> {
            (content != "DOMAIN" && content != "SIMPLE") &&
                session.dnsRecordType.isNullOrEmpty() && !session.oriIsIP &&
                !session.host.isNullOrEmpty()
        }
        else -> false
    }

    /**
     * True only when no-resolve is set, the original destination was a name, and the address did
     * not come with the destination, meaning it was resolved locally.
     */
    private fun noResolveSkips(session: KLConnectSession): Boolean =
        noResolve && !session.oriIsIP && !session.ipAddressFromDestination

    // Matches the session host and, with extended-matching, the HTTP Host header.
    private fun hostMatches(
        session: KLConnectSession,
        exactDomain: Boolean = false,
        matches: ((String) -> Boolean)? = null,
    ): Boolean {
        // Lowercased so exact and suffix comparisons match the content lowercased at parse time.
        val host = session.host?.lowercase(Locale.ROOT) ?: ""
        // When the original destination is an IP, the session host is skipped; only the Host
        // header path below can then match.
        if (!session.oriIsIP && (if (exactDomain) host == content else matches != null && matches(host))) return true
        if (!extendedMatching) return false
        // Header lookup goes through httpHeader, so sessions without parsed HTTP headers get an
        // empty host and fail here.
        val extendedHost = hostFromHostHeaderValue(session.httpHeader?.headerFor("Host"))
            ?.lowercase(Locale.ROOT) ?: ""
        if (extendedHost.isEmpty()) return false
        if (exactDomain) return extendedHost == content
        return matches != null && matches(extendedHost)
    }

    /**
     * Drops a port from a Host header value: "Example.com:8080" gives "Example.com", and
     * "[::1]:443" gives "[::1]" with its brackets kept. Blank or null values give null.
     */
    private fun hostFromHostHeaderValue(value: String?): String? {
        if (value == null) return null
        val host = value.trim()
        if (host.isEmpty()) return null
        if (host.startsWith("[")) {
            val end = host.indexOf(']')
            if (end >= 0) return host.take(end + 1)
        }
        val colon = host.indexOf(':')
        return if (colon >= 0) host.take(colon) else host
    }

    /**
     * Writes a canonical line rather than the original text. Aliases collapse: DST-PORT becomes
     * DEST-PORT, NETWORK becomes PROTOCOL, DOMAIN-MATCH becomes DOMAIN-KEYWORD, and IP-CIDR6
     * becomes IP-CIDR. Parsed options follow the base text.
     */
    override fun toString(): String {
        val base = when (type) {
            KLRuleType.OR        -> logicalToString()
            KLRuleType.AND       -> logicalToString()
            KLRuleType.NOT       -> logicalToString()
            KLRuleType.GEOIP     -> "GEOIP," + content + "," + direction
            KLRuleType.IPASN     -> "IP-ASN," + content + "," + direction
            KLRuleType.IPCIDR    -> "IP-CIDR," + content + "," + direction
            KLRuleType.HostnameType -> "HOSTNAME-TYPE," + content + "," + direction
            KLRuleType.URLRegex  -> "URL-REGEX," + content + "," + direction
            KLRuleType.Domain    -> "DOMAIN," + content + "," + direction
            KLRuleType.DomainSuffix -> "DOMAIN-SUFFIX," + content + "," + direction
            KLRuleType.DomainKeyword -> "DOMAIN-KEYWORD," + content + "," + direction
            KLRuleType.DomainWildcard -> "DOMAIN-WILDCARD," + content + "," + direction
            KLRuleType.DomainRegex -> "DOMAIN-REGEX," + content + "," + direction
            KLRuleType.UserAgent -> "USER-AGENT," + content + "," + direction
            KLRuleType.ProcessName -> "PROCESS-NAME," + content + "," + direction
            KLRuleType.ProcessPath -> "PROCESS-PATH," + content + "," + direction
            KLRuleType.ProcessNameRegex -> "PROCESS-NAME-REGEX," + content + "," + direction
            KLRuleType.Subnet -> "SUBNET," + subnetKeyName() + ":" + content + ",$direction"
            KLRuleType.Protocol  -> "PROTOCOL," + content + "," + direction
            // FINAL keeps its dns-failed marker next to the policy.
            KLRuleType.Final     -> buildString { append("FINAL,").append(direction); if (dnsFailed) append(",dns-failed") }
            KLRuleType.RuleSet   -> run {
                var s = "RULE-SET,$content,$direction"
                if (updateInterval > 0) s += ",update-interval=$updateInterval"
                s
            }
            KLRuleType.DomainSet -> run {
                var s = "DOMAIN-SET,$content,$direction"
                if (updateInterval > 0) s += ",update-interval=$updateInterval"
                s
            }
            KLRuleType.SRCIP   -> "SRC-IP,$content,$direction"
            KLRuleType.SRCPort -> "SRC-PORT,$content,$direction"
            KLRuleType.InPort -> "IN-PORT,$content,$direction"
            KLRuleType.DestPort -> "DEST-PORT,$content,$direction"
            KLRuleType.InType -> "IN-TYPE,$content,$direction"
            KLRuleType.InUser -> "IN-USER,$content,$direction"
            KLRuleType.InName -> "IN-NAME,$content,$direction"
            // SCRIPT is written with spaces after the commas; logicalToString removes spaces when
            // a SCRIPT sits inside a logical rule.
            KLRuleType.Script -> "SCRIPT, " + content + ", " + direction
            else -> ""
        }

        val options = mutableListOf<String>()
        // Options are filtered by the same type sets the parser uses, so a rule never writes an
        // option it would refuse on reparse. extended-matching is written for any type.
        if (noResolve && NO_RESOLVE_TYPES.contains(type)) options.add("no-resolve")
        if (forceRemoteDNS && FORCE_REMOTE_DNS_TYPES.contains(type)) options.add("force-remote-dns")
        if (extendedMatching) options.add("extended-matching")
        if (preMatching) options.add("pre-matching")
        var result = if (options.isEmpty()) base else base + "," + options.joinToString(",")

        // Text containing spaces or commas is quoted, with commas percent-encoded.
        notificationText?.takeIf { it.isNotEmpty() }?.let { rawText ->
            val token = if (rawText.any { it == ' ' || it == ',' }) {
                "\"" + rawText.replace(",", "%2C") + "\""
            } else rawText
            // "hello, world" is written as "\"hello%2C world\"", which survives the comma split on
            // reparse; decodedOptionValue strips the quotes and turns %2C back into a comma.
            result = result + ",notification-text=" + token
            if (notificationInterval != DEFAULT_NOTIFICATION_INTERVAL) {
                // toLong truncates, so 90.5 seconds is written as 90.
                result += ",notification-interval=" + notificationInterval.toLong()
            }
        }

        // A non-empty comment is appended after " // ".
        return comment.takeUnless { it.isNullOrEmpty() }
            ?.let { result + " // " + it }
            ?: result
    }

    /**
     * Each sub-rule is serialized, stripped of spaces and of its placeholder policy, then joined
     * inside double parentheses. For example: "AND,((DOMAIN,a.com),(DEST-PORT,443)),Proxy".
     * Options of the logical rule itself are added afterwards by toString.
     */
    private fun logicalToString(): String {
        val prefix = when (type) {
            KLRuleType.OR -> "OR"
            KLRuleType.AND -> "AND"
            KLRuleType.NOT -> "NOT"
            else -> ""
        }
        val subString = subRules.joinToString("),(") { subRule ->
            removingPlaceholderPolicy(subRule.toString().replace(" ", ""))
        }
        return prefix + ",((" + subString + ")),".plus(direction)
    }

    /**
     * Unknown names are rejected; the stored value is uppercased for toString and matching.
     */
    private fun parseProtocol() {
        type = KLRuleType.Protocol
        val upper = content!!.uppercase(Locale.ROOT)
        if (!PROTOCOL_VALUES.contains(upper)) {
            error = "Rule PROTOCOL parser fail, unknown protocol"
            throw Exception(error)
        }
        content = upper
    }

    /**
     * TCP and UDP are judged by the session's transport. Other names compare the detected protocol
     * case-insensitively, and HTTPS also accepts a detected "tls". With no detected protocol there
     * is no match.
     */
    private fun protocolMatches(session: KLConnectSession): Boolean {
        val p = content
        if (p.isNullOrEmpty()) return false
        val uc = p.uppercase(Locale.getDefault())
        if (uc == "TCP") return session.transport == KLSessionTransport.TCP
        if (uc == "UDP") return session.transport == KLSessionTransport.UDP
        val dp = session.detectedProtocol
        if (dp.isNullOrEmpty()) return false
        if (dp.equals(p, ignoreCase = true)) return true
        if (p.equals("HTTPS", ignoreCase = true) && dp.equals("tls", ignoreCase = true)) return true
        return false
    }

    /**
     * Tries process name, display name and bundle identifier in turn and matches on the first one
     * that contains a match; missing values are skipped.
     */
    private fun processIdentityMatches(session: KLConnectSession): Boolean {
        val rgx = regex ?: return false
        for (value in listOf(session.processName, session.processDisplayName, session.bundleIdentifier)) {
            if (!value.isNullOrEmpty() && rgx.containsMatchIn(value)) return true
        }
        return false
    }

    /**
     * Inverse of the key parsing, used by toString and getSubnetSelector to write the key back.
     */
    private fun subnetKeyName(): String = when (subnetKey) {
        KLSubnetKey.Type -> "TYPE"
        KLSubnetKey.BSSID -> "BSSID"
        KLSubnetKey.SSID -> "SSID"
        KLSubnetKey.Router -> "ROUTER"
        KLSubnetKey.MCCMNC -> "MCCMNC"
        null -> ""
    }

    /**
     * The option name is lowercased for comparison, but notification-text is cut from the raw
     * token so its case survives. Unrecognized tokens are ignored. pre-matching depends on
     * direction, which both callers set before looping over options.
     */
    private fun applyTrailingOption(raw: String) {
        val option = raw.trim().lowercase(Locale.ROOT)
        if (option.isEmpty()) return
        when {
            option == "no-resolve" -> if (NO_RESOLVE_TYPES.contains(type)) noResolve = true
            option == "force-remote-dns" -> if (FORCE_REMOTE_DNS_TYPES.contains(type)) forceRemoteDNS = true
            option == "extended-matching" -> extendedMatching = true
            option == "pre-matching" -> if (isRejectFamily(direction)) preMatching = true
            option == "dns-failed" -> if (type == KLRuleType.Final) dnsFailed = true
            option.startsWith("notification-text=") -> {
                val value = decodedOptionValue(raw.trim().substring("notification-text=".length))
                notificationText = value.ifEmpty { null }
            }
            option.startsWith("notification-interval=") -> {
                // A non-numeric, zero or negative value falls back to the default.
                val seconds = option.substring("notification-interval=".length).toDoubleOrNull() ?: 0.0
                notificationInterval = if (seconds > 0) seconds else DEFAULT_NOTIFICATION_INTERVAL
            }
            option.startsWith("update-interval=") &&
                (type == KLRuleType.RuleSet || type == KLRuleType.DomainSet) -> {
                // A non-integer value resets it to -1, which toString treats as not set.
                updateInterval = option.substring("update-interval=".length).toIntOrNull() ?: -1
            }
        }
    }

    companion object {

        /**
         * Seconds; toString writes notification-interval only when a rule differs from this value.
         */
        const val DEFAULT_NOTIFICATION_INTERVAL: Double = 300.0

        /**
         * Maximum number of nested logical levels beneath the top-level one; see parseLogical.
         */
        private const val MAX_LOGICAL_NESTING_DEPTH: Int = 8

        // Placeholder policy appended to logical sub-rules so they parse as full rules.
        private const val SUB_RULE_PLACEHOLDER: String = "__sub__"

        /**
         * The only names PROTOCOL and NETWORK rules accept, checked after uppercasing.
         */
        internal val PROTOCOL_VALUES: Set<String> = setOf(
            "HTTP", "HTTPS", "TLS", "TCP", "UDP", "QUIC", "STUN",
            "MTPROTO", "DNS", "DOH", "DOH3", "DOQ", "DOT"
        )

        /**
         * Types whose no-resolve option is kept; toString writes the option only for these.
         */
        private val NO_RESOLVE_TYPES: Set<KLRuleType> = setOf(
            KLRuleType.IPCIDR, KLRuleType.GEOIP, KLRuleType.IPASN,
            KLRuleType.RuleSet, KLRuleType.DomainSet,
        )
        /**
         * Types whose force-remote-dns option is kept by applyTrailingOption and written by
         * toString.
         */
        private val FORCE_REMOTE_DNS_TYPES: Set<KLRuleType> = setOf(
            KLRuleType.Domain, KLRuleType.DomainSuffix, KLRuleType.DomainKeyword,
            KLRuleType.DomainWildcard, KLRuleType.DomainRegex, KLRuleType.UserAgent, KLRuleType.URLRegex, KLRuleType.ProcessName,
            KLRuleType.ProcessPath, KLRuleType.ProcessNameRegex,
        )
        /**
         * Option names carrying a value; a token that starts with any of these counts as an option
         * in isOptionToken.
         */
        private val OPTION_PREFIXES: List<String> = listOf(
            "notification-text=",
            "notification-interval=",
            "update-interval=",
            "always-capture=",
        )

        /**
         * Bare option names recognized when separating options from a rule value.
         */
        private val OPTION_TOKENS: Set<String> = setOf(
            "no-resolve",
            "requires-resolve",
            "extended-matching",
            "force-remote-dns",
            "pre-matching",
            "dns-failed",
        )

        /**
         * Policies that accept pre-matching, compared after trimming and uppercasing.
         */
        private val REJECT_FAMILY: List<String> = listOf(
            "REJECT", "REJECT-DROP", "REJECT-NO-DROP", "REJECT-TINYGIF",
            "REJECT-IMG", "REJECT-DICT", "REJECT-ARRAY", "REJECT-200", "REJECT-VIDEO",
        )

        // Per-thread nesting depth of logical rule parsing.
        private val logicalDepth: ThreadLocal<Int> =
            ThreadLocal.withInitial { 0 }

        // Strips surrounding quotes and URL-decodes, keeping a literal '+'.
        internal fun decodedOptionValue(raw: String): String {
            // A '+' is escaped to %2B before decoding, so "\"a%2Cb+c\"" decodes to "a,b+c" instead
            // of turning '+' into a space.
            var value = raw.trim()
            if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length - 1)
            }
            return try {
                URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
            } catch (_: Exception) {
                // Malformed escapes such as "%zz" make URLDecoder throw; the unquoted text is then
                // kept as written.
                value
            }
        }

        /**
         * Turns one domain-set entry into a rule with the given policy. "+.example.com" and
         * ".example.com" become DOMAIN-SUFFIX for example.com, and "example.com" becomes DOMAIN.
         * Empty entries and a bare "+." or "." give null.
         */
        internal fun fromDomainSetLine(
            line: String,
            direction: String,
        ): KLRule? {
            val rule = KLRule(lineNum = 0, oriString = line, noComment = false, triggerParse = false)
            val content = rule.string
            if (content.isEmpty()) return null
            rule.direction = direction

            return when {
                content.startsWith("+.") -> {
                    val tail = content.drop(2)
                    if (tail.isEmpty()) null
                    else {
                        rule.type = KLRuleType.DomainSuffix
                        rule.content = tail.lowercase(Locale.ROOT)
                        rule
                    }
                }
                content.startsWith(".") -> {
                    val tail = content.drop(1)
                    if (tail.isEmpty()) null
                    else {
                        rule.type = KLRuleType.DomainSuffix
                        rule.content = tail.lowercase(Locale.ROOT)
                        rule
                    }
                }
                else -> {
                    rule.type = KLRuleType.Domain
                    rule.content = content.lowercase(Locale.ROOT)
                    rule
                }
            }
        }

        /**
         * Turns one rule-set entry into a rule with the caller's policy and returns null instead
         * of throwing on bad input. A comma-free line must be a CIDR. Otherwise the text before
         * the first comma is the type, the trailing option tokens are peeled off, and the
         * remaining pieces are rejoined as the value.
         */
        internal fun fromRuleSetLine(
            line: String,
            direction: String,
        ): KLRule? {
            val rule = KLRule(lineNum = 0, oriString = line, noComment = false, triggerParse = false)
            val content = rule.string
            if (content.isEmpty()) return null

            // A bare CIDR line.
            val firstComma = content.indexOf(',')
            if (firstComma < 0) {
                // A comma-free line that is not an address/prefix is dropped; CIDRUtils may still
                // reject it below.
                if (!looksLikeCIDR(content)) return null
                rule.type = KLRuleType.IPCIDR
                rule.content = content
                rule.ipcidr = try { CIDRUtils(content) } catch (_: Exception) { return null }
                rule.direction = direction
                return rule
            }

            val rawActionField = content.substring(0, firstComma)
            val actionField = rawActionField.uppercase(Locale.ROOT)
            val rest = content.substring(firstComma + 1)
            val restPieces = rest.split(",").toMutableList()

            // Trailing option tokens are split off from the rule value.
            val optionTokens = mutableListOf<String>()
            // At least one piece is kept as the value. "URL-REGEX,^a{1,3}$" splits into "^a{1" and
            // "3}$"; neither is an option, so they rejoin to "^a{1,3}$".
            while (restPieces.size > 1 && isOptionToken(restPieces.last())) {
                optionTokens.add(0, restPieces.removeAt(restPieces.size - 1))
            }
            val pattern = restPieces.joinToString(",")
            if (pattern.isEmpty()) return null
            val opts = optionTokens.joinToString(",").lowercase(Locale.ROOT)

            rule.direction = direction
            if (!buildRuleSetTyped(rule, actionField, pattern, opts, Locale.ROOT)) return null

            // Applied here rather than inside buildRuleSetTyped because it depends on the policy,
            // not the rule type.
            if (opts.contains("pre-matching") && isRejectFamily(direction)) {
                rule.preMatching = true
            }
            return rule
        }

        fun isRejectFamily(action: String?): Boolean = canonicalRejectDirection(action) != null

        /**
         * " reject-drop " returns "REJECT-DROP"; values outside the family and null return null.
         */
        fun canonicalRejectDirection(value: String?): String? {
            value ?: return null
            val upper = value.trim().uppercase(Locale.ROOT)
            return if (REJECT_FAMILY.contains(upper)) upper else null
        }

        fun canonicalHostnameTypeValue(value: String): String? = value.uppercase(Locale.ROOT).let {
            when (it) {
                "A", "AAAA", "DOMAIN", "SIMPLE" -> it
                "IPV4" -> "A"
                "IPV6" -> "AAAA"
                else -> null
            }
        }

        /**
         * "a / b//c" gives ["a","b","c"]. Content with no slash is returned as a single untrimmed
         * value, and empty content gives an empty list.
         */
        fun slashSeparatedValues(content: String): List<String> {
            if (content.isEmpty()) return emptyList()
            if (!content.contains('/')) return listOf(content)
            return content.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        }

        /**
         * Requires more than two characters, so "AS" alone is returned unchanged and later fails
         * the number check.
         */
        fun stripASNPrefix(value: String): String {
            if (value.length > 2 && value.substring(0, 2).equals("AS", ignoreCase = true)) {
                return value.substring(2)
            }
            return value
        }

        /**
         * Removes every comma field equal to the placeholder after trimming; lines without it are
         * returned as they are.
         */
        internal fun removingPlaceholderPolicy(line: String): String {
            if (!line.contains(SUB_RULE_PLACEHOLDER)) return line
            return line.split(",")
                .filter { it.trim() != SUB_RULE_PLACEHOLDER }
                .joinToString(",")
        }

        // Inserts the placeholder policy before any trailing option tokens; nested logical
        // rules get it appended.
        internal fun subRuleStringWithPlaceholderPolicy(rawPart: String): String {
            // Stripping any existing placeholder first keeps the step idempotent when a sub-rule
            // string is processed again.
            val s = removingPlaceholderPolicy(rawPart)
            val upper = s.trim().uppercase(Locale.ROOT)
            if (upper.startsWith("AND,") || upper.startsWith("OR,") || upper.startsWith("NOT,")) {
                return s + "," + SUB_RULE_PLACEHOLDER
            }
            val parts = s.split(",").toMutableList()
            var insertAt = parts.size
            // Scanning starts at index 2 so the type and value are never taken for options.
            // "DOMAIN,a.com,extended-matching" becomes "DOMAIN,a.com,__sub__,extended-matching",
            // placing the option after the direction, where applyTrailingOption reads it.
            for (i in 2 until parts.size) {
                if (isOptionToken(parts[i])) {
                    insertAt = i
                    break
                }
            }
            parts.add(insertAt, SUB_RULE_PLACEHOLDER)
            return parts.joinToString(",")
        }

        /**
         * Rule-set counterpart of parseTyped: it fills the rule directly and returns false on any
         * invalid value, so the caller drops the line. Options are detected by substring search in
         * the joined option string.
         */
        private fun buildRuleSetTyped(
            rule: KLRule,
            property: String,
            pattern: String,
            opts: String,
            locale: Locale,
        ): Boolean {
            return when (property) {
                "DOMAIN-KEYWORD", "DOMAIN-MATCH" -> {
                    rule.parseDomainKeywordFast(pattern, opts, locale)
                }
                "DOMAIN" -> {
                    rule.type = KLRuleType.Domain
                    rule.content = pattern.lowercase(locale)
                    rule.parseDomainOptionsFast(opts)
                    true
                }
                "DOMAIN-SUFFIX" -> {
                    rule.type = KLRuleType.DomainSuffix
                    rule.content = normalizedSuffixDomain(pattern.lowercase(locale))
                    rule.parseDomainOptionsFast(opts)
                    true
                }
                "DOMAIN-WILDCARD" -> {
                    rule.type = KLRuleType.DomainWildcard
                    rule.content = pattern.lowercase(locale)
                    rule.parseDomainOptionsFast(opts)
                    try {
                        val pat = KLUtils.regexForWildcard(pattern).pattern
                        rule.regex = Regex("^$pat$", RegexOption.IGNORE_CASE)
                        true
                    } catch (_: Exception) { false }
                }
                "DOMAIN-REGEX" -> {
                    rule.type = KLRuleType.DomainRegex
                    rule.content = pattern.lowercase(locale)
                    rule.parseDomainOptionsFast(opts)
                    try { rule.regex = Regex(pattern, RegexOption.IGNORE_CASE); true }
                    catch (_: Exception) { false }
                }
                "IP-CIDR", "IP-CIDR6" -> {
                    rule.type = KLRuleType.IPCIDR
                    rule.content = pattern
                    // ipcidr must be set before returning true, because canHandle force-unwraps it
                    // for IPCIDR rules.
                    try { rule.ipcidr = CIDRUtils(pattern) } catch (_: Exception) { return false }
                    if (opts.contains("no-resolve")) rule.noResolve = true
                    true
                }
                "SRC-IP" -> {
                    var value = pattern
                    if (KLUtils.isIPCIDR(pattern)) {
                        // A SRC-IP value that is neither CIDR nor address makes the line invalid;
                        // type is set only after validation succeeds.
                        try { rule.srcIPCIDR = CIDRUtils(pattern) } catch (_: Exception) { return false }
                    } else if (KLUtils.isIP(pattern)) {
                        value = pattern.lowercase(Locale.getDefault())
                    } else return false
                    rule.type = KLRuleType.SRCIP
                    rule.content = value
                    true
                }
                "SRC-PORT" -> {
                    // The elvis return leaves the rule untyped when the ports are invalid.
                    rule.portRanges = parsePortRanges(pattern) ?: return false
                    rule.type = KLRuleType.SRCPort
                    rule.content = pattern
                    true
                }
                "DEST-PORT", "DST-PORT" -> {
                    rule.portRanges = parsePortRanges(pattern) ?: return false
                    rule.type = KLRuleType.DestPort
                    rule.content = pattern
                    true
                }
                "IN-PORT" -> {
                    rule.portRanges = parsePortRanges(pattern) ?: return false
                    rule.type = KLRuleType.InPort
                    rule.content = pattern
                    true
                }
                "PROCESS-PATH" -> {
                    rule.type = KLRuleType.ProcessPath
                    rule.content = pattern
                    if (opts.contains("force-remote-dns")) rule.forceRemoteDNS = true
                    try { rule.regex = KLUtils.regexForWildcard(pattern, true); true }
                    catch (_: Exception) { false }
                }
                "PROCESS-NAME" -> {
                    // No path pattern is recorded here, so canHandle matches this rule against the
                    // process name, display name and bundle identifier even when the pattern
                    // contains '/'.
                    rule.type = KLRuleType.ProcessName
                    rule.content = pattern
                    if (opts.contains("force-remote-dns")) rule.forceRemoteDNS = true
                    try { rule.regex = KLUtils.regexForWildcard(pattern, true); true }
                    catch (_: Exception) { false }
                }
                "PROCESS-NAME-REGEX" -> {
                    rule.type = KLRuleType.ProcessNameRegex
                    rule.content = pattern
                    if (opts.contains("force-remote-dns")) rule.forceRemoteDNS = true
                    try { rule.regex = Regex(pattern, RegexOption.IGNORE_CASE); true }
                    catch (_: Exception) { false }
                }
                "PROTOCOL", "NETWORK" -> {
                    val upper = pattern.uppercase(locale)
                    if (!PROTOCOL_VALUES.contains(upper)) return false
                    rule.type = KLRuleType.Protocol
                    rule.content = upper
                    true
                }
                "GEOIP" -> {
                    val upper = pattern.uppercase(locale)
                    // Same country-code rule as the line parser: "UNKNOWN" or a supported code.
                    if (upper != "UNKNOWN" && !KLGEOIP.supportCountryCode(upper)) return false
                    rule.type = KLRuleType.GEOIP
                    rule.content = upper
                    if (opts.contains("no-resolve")) rule.noResolve = true
                    true
                }
                "IP-ASN" -> {
                    val stripped = stripASNPrefix(pattern)
                    if (stripped.uppercase(locale) == "UNKNOWN") {
                        rule.type = KLRuleType.IPASN
                        rule.content = "UNKNOWN"
                    } else {
                        val number = stripped.toLongOrNull()
                        // Same round-trip check as the line parser, rejecting zero, signs and
                        // leading zeros.
                        if (number == null || number <= 0 || number.toString() != stripped) return false
                        rule.type = KLRuleType.IPASN
                        rule.content = stripped
                    }
                    if (opts.contains("no-resolve")) rule.noResolve = true
                    true
                }
                "HOSTNAME-TYPE" -> {
                    val value = canonicalHostnameTypeValue(pattern) ?: return false
                    rule.content = value
                    rule.type = KLRuleType.HostnameType
                    true
                }
                "URL-REGEX" -> {
                    rule.type = KLRuleType.URLRegex
                    rule.content = pattern
                    if (opts.contains("force-remote-dns")) rule.forceRemoteDNS = true
                    try { rule.regex = Regex(pattern, RegexOption.IGNORE_CASE); true }
                    catch (_: Exception) { false }
                }
                "USER-AGENT" -> {
                    rule.type = KLRuleType.UserAgent
                    rule.content = pattern
                    if (opts.contains("force-remote-dns")) rule.forceRemoteDNS = true
                    try { rule.regex = KLUtils.regexForWildcard(pattern, true); true }
                    catch (_: Exception) { false }
                }
                "IN-TYPE" -> {
                    rule.type = KLRuleType.InType
                    rule.content = pattern.uppercase(locale)
                    rule.inboundAlternatives = slashSeparatedValues(rule.content!!)
                    true
                }
                "IN-USER" -> {
                    rule.type = KLRuleType.InUser
                    rule.content = pattern
                    rule.inboundAlternatives = slashSeparatedValues(pattern)
                    true
                }
                "IN-NAME" -> {
                    rule.type = KLRuleType.InName
                    rule.content = pattern
                    true
                }
                "SUBNET" -> {
                    val parts = pattern.split(":", limit = 2)
                    if (parts.size != 2 || parts[1].isEmpty()) return false
                    // Unlike the line parser, MCCMNC is accepted here without a log notice; it
                    // still fails to match in canHandle.
                    rule.subnetKey = when (parts[0].uppercase(locale)) {
                        "MCCMNC" -> KLSubnetKey.MCCMNC
                        "SSID" -> KLSubnetKey.SSID
                        "ROUTER" -> KLSubnetKey.Router
                        "TYPE" -> KLSubnetKey.Type
                        "BSSID" -> KLSubnetKey.BSSID
                        else -> return false
                    }
                    rule.type = KLRuleType.Subnet
                    rule.content = parts[1]
                    true
                }
                "RULE-SET" -> {
                    // Only the built-in SYSTEM and LAN rule sets are allowed inside a rule set.
                    val lower = pattern.lowercase(Locale.getDefault())
                    // Any other RULE-SET value makes the line invalid.
                    if (lower == "system" || lower == "lan") {
                        rule.type = KLRuleType.RuleSet
                        rule.content = lower.uppercase(Locale.getDefault())
                        true
                    } else false
                }
                else -> false
            }
        }

        /**
         * Extension on KLRule so the companion can set the rule's private fields; it always
         * succeeds.
         */
        private fun KLRule.parseDomainKeywordFast(pattern: String, opts: String, locale: Locale): Boolean {
            type = KLRuleType.DomainKeyword
            content = pattern.lowercase(locale)
            parseDomainOptionsFast(opts)
            return true
        }

        /**
         * Only one leading marker is removed: "+.a.com" gives "a.com" and ".a.com" gives "a.com".
         */
        private fun normalizedSuffixDomain(domain: String): String = when {
            domain.startsWith("+.") -> domain.substring(2)
            domain.startsWith(".") -> domain.substring(1)
            else -> domain
        }

        // Parses "/"-separated ports, ranges ("a-b") and bounds (">", ">=", "<", "<=").
        fun parsePortRanges(content: String): List<IntRange>? {
            // Examples: "80/443/8000-8100" gives [80..80, 443..443, 8000..8100]; ">1024" gives
            // 1025..65535; "<1" gives 0..0. Any empty or malformed part, as in "80//443", "<0",
            // ">65535" or "90-80", makes the whole result null.
            val ranges = mutableListOf<IntRange>()
            for (part in content.split("/")) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) return null
                ranges += when {
                    trimmed.startsWith(">=") -> {
                        val value = parsePortNumber(trimmed.substring(2)) ?: return null
                        value..65_535
                    }
                    trimmed.startsWith("<=") -> {
                        val value = parsePortNumber(trimmed.substring(2)) ?: return null
                        0..value
                    }
                    trimmed.startsWith(">") -> {
                        val value = parsePortNumber(trimmed.substring(1)) ?: return null
                        if (value >= 65_535) return null
                        (value + 1)..65_535
                    }
                    trimmed.startsWith("<") -> {
                        val value = parsePortNumber(trimmed.substring(1)) ?: return null
                        if (value <= 0) return null
                        0..(value - 1)
                    }
                    else -> {
                        val dash = trimmed.indexOf('-')
                        if (dash < 0) {
                            val value = parsePortNumber(trimmed) ?: return null
                            value..value
                        } else {
                            val start = parsePortNumber(trimmed.substring(0, dash)) ?: return null
                            val end = parsePortNumber(trimmed.substring(dash + 1)) ?: return null
                            if (start > end) return null
                            start..end
                        }
                    }
                }
            }
            return ranges.ifEmpty { null }
        }

        private fun parsePortNumber(raw: String): Int? {
            val value = raw.trim()
            // Digits only, so signs and inner spaces are refused. Five characters at most keeps
            // toIntOrNull from overflowing. "65536" gives null, while "00080" is accepted as 80.
            if (value.isEmpty() || value.length > 5 || value.any { it !in '0'..'9' }) return null
            return value.toIntOrNull()?.takeIf { it in 0..65_535 }
        }

        /**
         * Matches a bare option name or a known "name=" prefix, ignoring case and surrounding
         * spaces.
         */
        internal fun isOptionToken(token: String): Boolean {
            val lower = token.trim().lowercase(Locale.ROOT)
            if (OPTION_TOKENS.contains(lower)) return true
            for (prefix in OPTION_PREFIXES) {
                if (lower.startsWith(prefix)) return true
            }
            return false
        }

        internal fun looksLikeCIDR(value: String): Boolean {
            val slash = value.indexOf('/')
            if (slash <= 0 || slash == value.length - 1) return false
            val address = value.substring(0, slash)
            val prefix = value.substring(slash + 1).toIntOrNull() ?: return false
            if (prefix < 0) return false
            return when {
                KLUtils.isIPv4(address) -> prefix <= 32
                KLUtils.isIPv6(address) -> prefix <= 128
                else -> false
            }
        }

    }

}
