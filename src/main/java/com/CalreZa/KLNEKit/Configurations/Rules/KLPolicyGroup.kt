/*
 * Parses one policy-group line of the form `name = type, member, key=value, ...` into typed
 * fields, and `toString` writes those fields back out as a line of the same form. The `init` block
 * splits off the name, splits the rest on commas that are outside double quotes, and branches on
 * the first token. The url-test, load-balance and fallback branches each loop over members inline;
 * select, relay, random and unknown types go through `parseSelectStyleMembers`; the ssid/subnet
 * branch builds selector entries. All branches send keys they do not recognise to
 * `consumeExtendedParam`, and `extendedParamsString` writes those keys back in a fixed order.
 * Defaulted probe settings are recorded so that `toString` can leave them out unless they are
 * later changed.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.kLPolicyCanonicalTypeToken
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyUnquotedName
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.Locale
import java.util.regex.Pattern

/** A `[Proxy Group]` line: `name = type, member, member, key=value, ...`. */
class KLPolicyGroup(
    lineNum: Int = 0,
    oriString: String,
    noComment: Boolean = false,
) : KLLine(lineNum, oriString, noComment) {

    /**
     * Unknown is only the starting value: every branch of the `init` switch sets a type, and
     * unrecognised type tokens become Select.
     */
    var type: KLPolicyGroupType = KLPolicyGroupType.Unknown
    var name: String = ""
    var policyNames: List<String> = emptyList()
    var policyProviderNames: List<String> = emptyList()
    var url: String = ""
    /**
     * For interval, tolerance, timeout and idleTimeout, -1 means "not given", and `toString`
     * writes each of them only when it differs from -1.
     */
    var interval: Long = -1L
    var tolerance: Long = -1L
    var timeout: Long = -1L
    var expectedStatus: String = ""
    var idleTimeout: Long = -1L
    var policyPath: String = ""
    /**
     * A provider with exactly this name is left out of the member list written by
     * `policyGroupEntries`. While it is null, no provider is filtered out.
     */
    var policyPathProviderName: String? = null
    /**
     * Written as `update-interval` only when `policyPath` is non-empty and this value is above
     * zero.
     */
    var policyPathUpdateInterval: Long = 0L
    var includeAllProxies: Boolean = false
    var includeOtherGroupNames: List<String> = emptyList()
    var underlyingProxy: String = ""
    var externalPolicyModifier: String = ""
    var extraParams: List<String> = emptyList()
    /**
     * These flags and the private `defaulted*` copies let `toString` tell a default applied by
     * `applyDefaultTimeout`/`applyDefaultURL` apart from a value the user wrote or later changed.
     */
    var timeoutWasDefaulted: Boolean = false
    var urlWasDefaulted: Boolean = false
    private var defaultedTimeout: Long = -1L
    private var defaultedURL: String? = null

    /**
     * -1 means no default member. A numeric `default=`/`select=`/`policy-select-name=` sets this
     * directly, and a name is resolved to an index after the members are known.
     */
    var defaultPolicyIndex: Int = -1
    var strategy: KLLoadBalanceStrategy = KLLoadBalanceStrategy.RoundRobin
    var providerFilterRegex: String = ""
    var usesPolicyRegexFilterKeyword: Boolean = false
    var providerExcludeFilterRegex: String = ""
    var providerExcludeTypes: String = ""
        /**
         * The raw `exclude-type` text, kept for write-back. `excludedProviderTypeTokens` holds the
         * canonical tokens, and only `setProviderExcludeTypesParam` sets either of them.
         */
        private set
    var excludedProviderTypeTokens: List<String> = emptyList()
        private set
    /**
     * Maps each selector's `dictionaryKey` to its policy name. When a key repeats, the later
     * entry's policy replaces the earlier one here.
     */
    var SSIDPolicy: Map<String, String> = emptyMap()
    var defaultPolicyName: String = ""
    var cellularPolicyName: String = ""
    var path: String = ""
    var hidden: Boolean = false
    var interruptExistConnections: Boolean = false
    /**
     * 0 means unset, and `toString` writes `max-failed-times` only when this is non-zero.
     */
    var maxFailedTimes: Long = 0L
    /**
     * Set by `use=` in any position. It only takes effect in `applyUseDirective`, which runs after
     * all members have been read.
     */
    var membersAreProviders: Boolean = false
    var lazy: Boolean = false
    var randomSelection: Boolean = false
    /**
     * Holds the default member as written by name, so `toString` can write a name back instead of
     * a bare index.
     */
    private var defaultWrittenAsName: String? = null

    /**
     * Stays null for every group type except ssid/subnet, where it keeps the selectors in the
     * order the line gave them.
     */
    var subnetEntries: List<KLSubnetPolicyEntry>? = null
    var usesSubnetKeyword: Boolean = false
    /**
     * Holds the type token as written (for example `random`). The Select branch of `toString`
     * writes it back in place of `select`.
     */
    private var unsupportedTypeSpelling: String? = null

    /**
     * Builds a group that has no line number and keeps comments.
     */
    constructor(oriString: String) : this(-1, oriString, false)
    /**
     * Copies the line number, text and comment flag from an already parsed generic line.
     */
    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment)

    /**
     * Each fatal parse problem calls `setError` and then throws a bare `Exception`, so a malformed
     * line never produces an instance. Non-fatal member problems call `setError` and continue.
     */
    init {
        val tmpA = getString().split("=", limit = 2)
        if (tmpA.size != 2) {
            setError("Policy Group illegal")
            throw Exception()
        }

        // The group name comes from the left-hand side of the original line when it has one.
        val tmpB = oriString.split("=", limit = 2)
        // The name is unquoted with `kLPolicyUnquotedName`. Only when the raw left side is blank
        // does it fall back to the left side of the processed `getString()` text.
        name = (if (tmpB.isNotEmpty() && tmpB[0].trim().isNotEmpty()) tmpB[0].trim() else tmpA[0]).kLPolicyUnquotedName()
        // Commas inside double quotes do not split, so `a,"b,c"` gives two members. The first
        // element is always the type token.
        val tmpC = splitOutsideQuotes(tmpA[1], ',')
        if (tmpC.isEmpty()) {
            setError("Policy Group illegal")
            throw Exception()
        }

        // Type tokens match without regard to case. The chosen branch sets `type` before reading
        // any members, and `consumeExtendedParam` relies on that when it checks the type.
        when (tmpC[0].lowercase(Locale.getDefault())) {
            "url-test", "smart" -> {
                type = KLPolicyGroupType.URLTest
                // `smart` is parsed exactly like url-test. The only difference is a notify-level
                // log entry with the redacted group name.
                if (tmpC[0].lowercase(Locale.getDefault()) == "smart") {
                    val level = KLLogLevel.Notify
                    // Every log call in this class first checks the level against `fileLogLevel`
                    // and that log sections are enabled. The message is a lambda, so it is built
                    // only when it will be written.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "Policy group type 'smart' approximated as url-test: ${KLLogManager.redactedString(name, 64)}" },
                            level,
                        )
                    }
                }
                // At least one entry must follow the type token. A parameter such as `url=...`
                // counts as an entry here.
                if (tmpC.size < 2) {
                    setError("Policy Group URL-TEST parser fail")
                    throw Exception()
                }
                var policiesInUrlTest = mutableListOf<String>()
                var providersInUrlTest = mutableListOf<String>()
                val membersInUrlTest = tmpC.toMutableList()
                // Drops the type token so that only members and parameters are looped over.
                membersInUrlTest.removeFirst()
                for (member in membersInUrlTest) {
                    if (member.contains("=")) {
                        val tmpD = member.split("=", limit = 2)
                        if (tmpD.size < 2) {
                            setError("Policy Group URL-TEST parser error, bad parameter")
                            continue
                        }
                        // `probeParamKey` folds `test-url`, `test-timeout` and any casing of
                        // `hidden` into the canonical keys. Other keys keep their original case,
                        // so only lower-case spellings match the literal branches.
                        when (probeParamKey(tmpD[0])) {
                            "url" -> {
                                // The value is taken again from the original line by
                                // `rawParamValue` rather than from the split piece. A key that is
                                // missing or has an empty value leaves `url` unchanged, so the
                                // default below can still apply.
                                rawParamValue(tmpD[0])?.takeIf { it.isNotEmpty() }?.let { url = it }
                            }
                            "interval" -> interval = objcLongValue(tmpD[1])
                            "timeout" -> timeout = objcLongValue(tmpD[1])
                            "tolerance" -> tolerance = objcLongValue(tmpD[1])
                            "idle-timeout" -> idleTimeout = objcLongValue(tmpD[1])
                            "expected-status" -> expectedStatus = tmpD[1]
                            "max-failed-times" -> maxFailedTimes = objcLongValue(tmpD[1])
                            "HIDDEN" -> hidden = objcBoolValue(tmpD[1])
                            "filter" -> setProviderFilterParam(tmpD[1], exclude = false)
                            "exclude-filter" -> setProviderFilterParam(tmpD[1], exclude = true)
                            "use" -> membersAreProviders = objcBoolValue(tmpD[1])
                            "lazy" -> lazy = objcBoolValue(tmpD[1])
                            else -> consumeExtendedParam(tmpD[0], tmpD[1])
                        }
                    } else if (member.startsWith("policy-provider:")) {
                        // A `policy-provider:` entry whose name is empty after trimming and
                        // unquoting is dropped silently.
                        val providerName = member.removePrefix("policy-provider:").trim().kLPolicyUnquotedName()
                        if (providerName.isNotEmpty()) {
                            providersInUrlTest.add(providerName)
                        }
                    } else {
                        // Any entry without `=` and without the provider prefix becomes a plain
                        // member, in the order written.
                        policiesInUrlTest.add(member.kLPolicyUnquotedName())
                    }
                }
                // Runs after the loop, so a `url=` anywhere on the line wins. The default is
                // marked as defaulted so that `toString` does not write it.
                if (url.isEmpty()) {
                    applyDefaultURL(DEFAULT_PROBE_URL)
                }
                // Must run after the loop has seen any `use=`. It may move every plain member into
                // the provider list before both lists are stored.
                applyUseDirective(policiesInUrlTest, providersInUrlTest)
                policyNames = policiesInUrlTest
                policyProviderNames = providersInUrlTest
            }
            "subnet", "ssid" -> {
                type = KLPolicyGroupType.SSID
                // Both spellings build the same SSID group. This flag only decides which keyword
                // `toString` writes back.
                usesSubnetKeyword = tmpC[0].lowercase(Locale.getDefault()) == "subnet"
                // Re-read the original line without its trailing comment so quoted members stay intact.
                val subnetParts = stripSubnetComment(oriString).split("=", limit = 2)
                // When the stripped line has no `=`, an empty string is split, which yields one
                // empty element. `drop(1)` below then leaves no members.
                val subnetMembers = splitOutsideQuotes(if (1 < subnetParts.size) subnetParts[1] else "", ',')
                val policiesByNetwork = mutableMapOf<String, String>()
                val entries = mutableListOf<KLSubnetPolicyEntry>()
                // `drop(1)` skips the type token. Members are trimmed of spaces only, and empty
                // members, such as those left by a trailing comma, are skipped.
                for (member in subnetMembers.drop(1)) {
                    val trimmed = member.trim(' ')
                    if (trimmed.isEmpty()) {
                        continue
                    }
                    // The split ignores `=` inside double quotes, so a quoted selector may contain
                    // `=`. Everything after the first unquoted `=` is joined back together as the
                    // policy name.
                    val pair = splitOutsideQuotes(trimmed, '=')
                    if (pair.size < 2) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "SSID Policy Group parser error, bad parameter '${KLLogManager.redactedString(trimmed, 64)}' raw=${KLLogManager.configSummary(oriString, 160)}"
                                },
                                level,
                            )
                        }
                        continue
                    }
                    val networkKey = pair[0].trim(' ')
                    // Example: `"net=1"=Proxy=A` gives the key `"net=1"` and the name `Proxy=A`
                    // after rejoining.
                    val policyName = pair.drop(1).joinToString("=").trim(' ').kLPolicyUnquotedName()
                    if (networkKey.isEmpty() || policyName.isEmpty()) {
                        continue
                    }
                    // `default`, `cellular` and `hidden` are reserved keys, matched without regard
                    // to case. They set fields and never become selector entries.
                    when (networkKey.lowercase(Locale.getDefault())) {
                        "default" -> {
                            defaultPolicyName = policyName
                            continue
                        }
                        "cellular" -> {
                            cellularPolicyName = policyName
                            continue
                        }
                        "hidden" -> {
                            hidden = objcBoolValue(policyName)
                            continue
                        }
                    }
                    // A key that `KLNetworkSelector.parse` rejects is skipped with no log entry.
                    // An Unknown-kind selector is logged but still kept as an entry.
                    val selector = KLNetworkSelector.parse(networkKey) ?: continue
                    if (selector.kind == KLSSIDSelectorKind.Unknown) {
                        val level = KLLogLevel.Notify
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "SSID Policy Group '${name}': selector '${KLLogManager.redactedString(networkKey, 64)}' is not supported and never matches"
                                },
                                level,
                            )
                        }
                    }
                    val entry = KLSubnetPolicyEntry(selector, policyName)
                    entries.add(entry)
                    // A repeated selector key adds a second entry to the list but overwrites the
                    // map value, so the map holds the last policy for that key.
                    policiesByNetwork[entry.dictionaryKey] = policyName
                }
                subnetEntries = entries.toList()
                SSIDPolicy = policiesByNetwork
                // `default=` is the one required setting for ssid/subnet groups. Without it,
                // construction fails after the entries have been parsed.
                if (defaultPolicyName.isEmpty()) {
                    setError("Policy Group SSID parser error, missing default=")
                    throw Exception()
                }
            }
            "load-balance" -> {
                type = KLPolicyGroupType.LoadBalance
                // RoundRobin is set again here and stays the strategy unless a `strategy=` value
                // matches one of the two other spellings exactly. Unknown spellings also fall back
                // to RoundRobin.
                strategy = KLLoadBalanceStrategy.RoundRobin
                if (tmpC.size < 2) {
                    setError("Policy Group LOAD-BALANCE parser fail")
                    throw Exception()
                }
                var policiesInLoadBalance = mutableListOf<String>()
                var providersInLoadBalance = mutableListOf<String>()
                val membersInLoadBalance = tmpC.toMutableList()
                membersInLoadBalance.removeFirst()
                for (member in membersInLoadBalance) {
                    if (member.contains("=")) {
                        val tmpE = member.split("=", limit = 2)
                        if (tmpE.size < 2) {
                            setError("Policy Group LOAD-BALANCE parser error, bad parameter")
                            continue
                        }
                        // Unlike url-test, `tolerance` and `idle-timeout` are not handled here.
                        // They reach `consumeExtendedParam`, which drops them, so they are neither
                        // stored nor written back.
                        when (probeParamKey(tmpE[0])) {
                            "url" -> {
                                rawParamValue(tmpE[0])?.takeIf { it.isNotEmpty() }?.let { url = it }
                            }
                            "interval" -> interval = objcLongValue(tmpE[1])
                            "timeout" -> timeout = objcLongValue(tmpE[1])
                            "expected-status" -> expectedStatus = tmpE[1]
                            "max-failed-times" -> maxFailedTimes = objcLongValue(tmpE[1])
                            "strategy" -> strategy =
                                when (tmpE[1]) {
                                    "consistent-hashing" -> KLLoadBalanceStrategy.ConsistentHashing
                                    "sticky-sessions" -> KLLoadBalanceStrategy.StickySessions
                                    else -> KLLoadBalanceStrategy.RoundRobin
                                }
                            "HIDDEN" -> hidden = objcBoolValue(tmpE[1])
                            "filter" -> setProviderFilterParam(tmpE[1], exclude = false)
                            "exclude-filter" -> setProviderFilterParam(tmpE[1], exclude = true)
                            "use" -> membersAreProviders = objcBoolValue(tmpE[1])
                            "lazy" -> lazy = objcBoolValue(tmpE[1])
                            else -> consumeExtendedParam(tmpE[0], tmpE[1])
                        }
                    } else if (member.startsWith("policy-provider:")) {
                        val providerName = member.removePrefix("policy-provider:").trim().kLPolicyUnquotedName()
                        if (providerName.isNotEmpty()) {
                            providersInLoadBalance.add(providerName)
                        }
                    } else {
                        policiesInLoadBalance.add(member.kLPolicyUnquotedName())
                    }
                }
                if (url.isEmpty()) {
                    applyDefaultURL(DEFAULT_PROBE_URL)
                }
                applyUseDirective(policiesInLoadBalance, providersInLoadBalance)
                policyNames = policiesInLoadBalance
                policyProviderNames = providersInLoadBalance
            }
            "select" -> {
                type = KLPolicyGroupType.Select
                if (tmpC.size < 2) {
                    setError("Policy Group SELECT parser fail")
                    throw Exception()
                }
                parseSelectStyleMembers(tmpC)
            }
            "relay" -> {
                type = KLPolicyGroupType.Relay
                // A relay needs the type token plus at least two more entries, and parameters
                // count toward those two.
                if (tmpC.size < 3) {
                    setError("Policy Group RELAY parser fail")
                    throw Exception()
                }
                parseSelectStyleMembers(tmpC)
            }
            "random" -> {
                // `random` is stored as Select with `randomSelection` set.
                // `unsupportedTypeSpelling` makes `toString` write `random` back.
                type = KLPolicyGroupType.Select
                randomSelection = true
                unsupportedTypeSpelling = tmpC[0]
                if (tmpC.size < 2) {
                    setError("Policy Group RANDOM parser fail")
                    throw Exception()
                }
                parseSelectStyleMembers(tmpC)
                val level = KLLogLevel.Notify
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Policy group ${name} uses random selection" },
                        level,
                    )
                }
            }
            "fallback" -> {
                // Fallback reads members the same way as url-test but has no `tolerance` or
                // `idle-timeout` branch, so `consumeExtendedParam` discards those keys.
                type = KLPolicyGroupType.Fallback
                if (tmpC.size < 2) {
                    setError("Policy Group FALLBACK parser fail")
                    throw Exception()
                }
                var policiesInFallback = mutableListOf<String>()
                var providersInFallback = mutableListOf<String>()
                val membersInFallback = tmpC.toMutableList()
                membersInFallback.removeFirst()
                for (member in membersInFallback) {
                    if (member.contains("=")) {
                        val tmpD = member.split("=", limit = 2)
                        if (tmpD.size < 2) {
                            setError("Policy Group FALLBACK parser error, bad parameter")
                            continue
                        }
                        when (probeParamKey(tmpD[0])) {
                            "url" -> {
                                rawParamValue(tmpD[0])?.takeIf { it.isNotEmpty() }?.let { url = it }
                            }
                            "interval" -> interval = objcLongValue(tmpD[1])
                            "timeout" -> timeout = objcLongValue(tmpD[1])
                            "expected-status" -> expectedStatus = tmpD[1]
                            "max-failed-times" -> maxFailedTimes = objcLongValue(tmpD[1])
                            "HIDDEN" -> hidden = objcBoolValue(tmpD[1])
                            "filter" -> setProviderFilterParam(tmpD[1], exclude = false)
                            "exclude-filter" -> setProviderFilterParam(tmpD[1], exclude = true)
                            "use" -> membersAreProviders = objcBoolValue(tmpD[1])
                            "lazy" -> lazy = objcBoolValue(tmpD[1])
                            else -> consumeExtendedParam(tmpD[0], tmpD[1])
                        }
                    } else if (member.startsWith("policy-provider:")) {
                        val providerName = member.removePrefix("policy-provider:").trim().kLPolicyUnquotedName()
                        if (providerName.isNotEmpty()) {
                            providersInFallback.add(providerName)
                        }
                    } else {
                        policiesInFallback.add(member.kLPolicyUnquotedName())
                    }
                }
                if (url.isEmpty()) {
                    applyDefaultURL(DEFAULT_PROBE_URL)
                }
                applyUseDirective(policiesInFallback, providersInFallback)
                policyNames = policiesInFallback
                policyProviderNames = providersInFallback
            }
            else -> {
                // An unknown type token does not abort parsing. The members are read as for
                // select, and the token is kept so that it is written back unchanged.
                type = KLPolicyGroupType.Select
                unsupportedTypeSpelling = tmpC[0]
                parseSelectStyleMembers(tmpC)
                // Set after the members are parsed, so the log message below reports the real
                // member count.
                setError(
                    "Policy group type '${tmpC[0]}' is not supported; the " +
                        "group runs as a select over the policies it lists",
                )
                // The error text stays on the line but is flagged advisory, and the object is
                // still built.
                setErrorIsAdvisory(true)
                val level = KLLogLevel.Notify
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Policy group ${name} has unsupported type '${tmpC[0]}'; treated as select with ${policyNames.size} member(s)" },
                        level,
                    )
                }
            }
        }
    }

    /**
     * Example with `use=true`: members `A`, `policy-provider:B`, `b` give providers `[B, A]` and
     * no policies if `b` has the same match key as `B`. With `use` false, both lists are left
     * unchanged.
     */
    private fun applyUseDirective(policies: MutableList<String>, providers: MutableList<String>) {
        if (!membersAreProviders) {
            return
        }

        // A duplicate is found by `kLPolicyNameMatchKey`, not by exact text. Only names already in
        // the provider list are compared; names added in this loop are not.
        for (policy in policies) {
            if (providers.any { it.kLPolicyNameMatchKey() == policy.kLPolicyNameMatchKey() }) {
                continue
            }
            providers.add(policy)
        }
        // After this, every plain member has either become a provider or been dropped as a
        // duplicate of one.
        policies.clear()
    }

    /**
     * Meant for callers that apply a shared default. If `timeout` still equals the recorded value
     * when written, `toString` leaves it out.
     */
    fun applyDefaultTimeout(timeout: Long) {
        this.timeout = timeout
        timeoutWasDefaulted = true
        defaultedTimeout = timeout
    }

    /**
     * Used by the probing branches when no URL was given. A later change of `url` to a different
     * value is written out again.
     */
    fun applyDefaultURL(url: String) {
        this.url = url
        urlWasDefaulted = true
        defaultedURL = url
    }

    /**
     * Builds the line for the current type, then appends ` // comment` when a non-empty comment is
     * present. Types with no branch produce just the comment part or an empty string.
     */
    override fun toString(): String {
        var result = "$name = "
        val line =
            when (type) {
                KLPolicyGroupType.Select -> {
                    // Writes back the type token as given (for example `random` or an unknown
                    // word), or `select` when there was none.
                    var selectLine = result + (unsupportedTypeSpelling ?: "select")
                    val entries = policyGroupEntries()
                    if (entries.isNotEmpty()) {
                        selectLine += ", " + entries.joinToString(", ")
                    }
                    // The default member is written by name only when it was given by name and the
                    // member at the stored index still has the same match key. Otherwise the bare
                    // index is written, even when it is past the end of the list.
                    if (defaultPolicyIndex >= 0) {
                        val writtenName = defaultWrittenAsName
                        selectLine +=
                            if (writtenName != null && defaultPolicyIndex < policyNames.size &&
                                policyNames[defaultPolicyIndex].kLPolicyNameMatchKey() == writtenName.kLPolicyNameMatchKey()
                            ) {
                                ", default=" + policyNames[defaultPolicyIndex].kLPolicyQuotedName()
                            } else {
                                ", default=" + defaultPolicyIndex
                            }
                    }
                    (if (hidden) "$selectLine, HIDDEN=true" else selectLine) + extendedParamsString()
                }
                KLPolicyGroupType.Relay -> {
                    var relayLine = result + "relay"
                    val entries = policyGroupEntries()
                    if (entries.isNotEmpty()) {
                        relayLine += ", " + entries.joinToString(", ")
                    }
                    (if (hidden) "$relayLine, HIDDEN=true" else relayLine) + extendedParamsString()
                }
                // The common prefix is `name = type, `. With no members, the trailing `, ` is
                // removed, so `G = fallback` can be followed directly by `, url=...`.
                KLPolicyGroupType.URLTest, KLPolicyGroupType.Fallback, KLPolicyGroupType.LoadBalance -> {
                    if (type == KLPolicyGroupType.URLTest) {
                        result += "url-test, "
                    } else if (type == KLPolicyGroupType.Fallback) {
                        result += "fallback, "
                    } else if (type == KLPolicyGroupType.LoadBalance) {
                        result += "load-balance, "
                    }
                    val entries = policyGroupEntries()
                    if (entries.isNotEmpty()) {
                        result += entries.joinToString(", ")
                    } else {
                        result = result.removeSuffix(", ")
                    }
                    // Defaulted values are not written back out.
                    if (url.isNotEmpty() && (!urlWasDefaulted || url != defaultedURL)) {
                        result += ", url=$url"
                    }
                    if (interval != -1L) {
                        result += ", interval=$interval"
                    }
                    // `tolerance` and `idle-timeout` are written only for url-test, even if set on
                    // another type.
                    if (tolerance != -1L && type == KLPolicyGroupType.URLTest) {
                        result += ", tolerance=$tolerance"
                    }
                    // Example: with `applyDefaultTimeout(5)` and `timeout` still 5, nothing is
                    // written. If `timeout` is later set to 8, `, timeout=8` is written.
                    if (timeout != -1L && (!timeoutWasDefaulted || timeout != defaultedTimeout)) {
                        result += ", timeout=$timeout"
                    }
                    // Only the two non-default strategies are written. RoundRobin produces no
                    // `strategy=` text.
                    if (type == KLPolicyGroupType.LoadBalance) {
                        when (strategy) {
                            KLLoadBalanceStrategy.ConsistentHashing -> result += ", strategy=consistent-hashing"
                            KLLoadBalanceStrategy.StickySessions -> result += ", strategy=sticky-sessions"
                            KLLoadBalanceStrategy.RoundRobin -> {}
                        }
                    }
                    if (lazy) {
                        result += ", lazy=true"
                    }
                    if (maxFailedTimes != 0L) {
                        result += ", max-failed-times=$maxFailedTimes"
                    }
                    if (expectedStatus.isNotEmpty()) {
                        result += ", expected-status=$expectedStatus"
                    }
                    if (idleTimeout != -1L && type == KLPolicyGroupType.URLTest) {
                        result += ", idle-timeout=$idleTimeout"
                    }
                    (if (hidden) "$result, HIDDEN=true" else result) + extendedParamsString()
                }
                // SSID lines write `default`, then `cellular`, then the selector entries, then
                // lower-case `hidden=true`. Other group types write `HIDDEN=true`, and
                // `extendedParamsString` is not used here.
                KLPolicyGroupType.SSID -> {
                    var ssidLine = result + (if (usesSubnetKeyword) "subnet" else "ssid")
                    if (defaultPolicyName.isNotEmpty()) {
                        ssidLine += ", default=" + defaultPolicyName.kLPolicyQuotedName()
                    }
                    if (cellularPolicyName.isNotEmpty()) {
                        ssidLine += ", cellular=" + cellularPolicyName.kLPolicyQuotedName()
                    }
                    for (entry in orderedSubnetEntries()) {
                        val selector = entry.selector
                        // A plain SSID selector with no prefix is written as its quoted value.
                        // Every other selector is written using its `text`.
                        val selectorText =
                            if (selector.kind == KLSSIDSelectorKind.SSID && !selector.prefixed) {
                                "\"${selector.value}\""
                            } else {
                                selector.text
                            }
                        ssidLine += ", " + selectorText + "=" + entry.policyName.kLPolicyQuotedName()
                    }
                    if (hidden) {
                        ssidLine += ", hidden=true"
                    }
                    ssidLine
                }
                else -> ""
            }
        if (comment != null && comment!!.isNotEmpty()) {
            return "$line // $comment"
        }
        return line
    }

    /**
     * Plain members come first, then providers prefixed with `policy-provider:`. Both are passed
     * through `kLPolicyQuotedName`.
     */
    private fun policyGroupEntries(): List<String> =
        policyNames.map { it.kLPolicyQuotedName() } +
            policyProviderNames.filter { it != policyPathProviderName }
                .map { "policy-provider:${it.kLPolicyQuotedName()}" }
                /**
                 * First follows `subnetEntries` in their parsed order, using the current value in
                 * `SSIDPolicy` and skipping empty ones. It then appends map keys not yet written,
                 * in sorted order, re-parsing each key into a selector and skipping any that fail
                 * to parse.
                 */
                fun orderedSubnetEntries(): List<KLSubnetPolicyEntry> {
                    val orderedEntries = mutableListOf<KLSubnetPolicyEntry>()
                    var emittedKeys = mutableSetOf<String>()
                    val policiesByNetwork = SSIDPolicy
                    for (entry in subnetEntries.orEmpty()) {
                        // The map is the source of truth for the policy name. A new entry is built
                        // only when the map value differs from the entry's stored name.
                        val policyName = policiesByNetwork[entry.dictionaryKey]?.takeIf { it.isNotEmpty() } ?: continue
                        emittedKeys.add(entry.dictionaryKey)
                        orderedEntries.add(
                            if (policyName == entry.policyName) entry else KLSubnetPolicyEntry(entry.selector, policyName),
                        )
                    }
                    // Picks up keys that were added to `SSIDPolicy` without a matching entry,
                    // sorted so that the output order is stable.
                    for (networkKey in policiesByNetwork.keys.sorted()) {
                        if (networkKey in emittedKeys) {
                            continue
                        }
                        val policyName = policiesByNetwork[networkKey]?.takeIf { it.isNotEmpty() } ?: continue
                        val selector = KLNetworkSelector.parse(networkKey) ?: continue
                        orderedEntries.add(KLSubnetPolicyEntry(selector, policyName))
                    }
                    return orderedEntries
                }

                /**
                 * Shared by select, relay, random and unknown types. The only parameters it
                 * handles itself are default/select/policy-select-name, hidden, use, filter and
                 * exclude-filter, and everything else goes to `consumeExtendedParam`.
                 */
                private fun parseSelectStyleMembers(tmpC: List<String>) {
                    val policiesInSelectStyleMembers = mutableListOf<String>()
                    val providersInSelectStyleMembers = mutableListOf<String>()
                    val membersInSelectStyle = tmpC.toMutableList()
                    // The guard keeps an empty list from failing in `removeFirst`, although the
                    // callers always pass at least the type token.
                    if (membersInSelectStyle.isNotEmpty()) {
                        membersInSelectStyle.removeFirst()
                    }
                    for (member in membersInSelectStyle) {
                        if (member.contains("=")) {
                            val tmpD = member.split("=", limit = 2)
                            if (tmpD.size < 2) continue
                            // Here the key is trimmed and lower-cased directly, so `HIDDEN`, `
                            // hidden` and `Hidden` all match without going through
                            // `probeParamKey`.
                            when (tmpD[0].trim().lowercase(Locale.getDefault())) {
                                "select", "default", "policy-select-name" -> {
                                    // A trimmed integer is taken as an index. Anything else is
                                    // kept as a name and resolved to an index once the member list
                                    // is final.
                                    val parsedDefaultPolicyIndex = StringHelper.parseTrimmedInt(tmpD[1])
                                    if (parsedDefaultPolicyIndex != null) {
                                        defaultPolicyIndex = parsedDefaultPolicyIndex
                                    } else {
                                        defaultWrittenAsName = tmpD[1].trim()
                                    }
                                }
                                "hidden" -> hidden = objcBoolValue(tmpD[1])
                                "use" -> membersAreProviders = objcBoolValue(tmpD[1])
                                "filter" -> setProviderFilterParam(tmpD[1], exclude = false)
                                "exclude-filter" -> setProviderFilterParam(tmpD[1], exclude = true)
                                else -> consumeExtendedParam(tmpD[0], tmpD[1])
                            }
                        } else if (member.startsWith("policy-provider:")) {
                            val providerName = member.removePrefix("policy-provider:").trim().kLPolicyUnquotedName()
                            if (providerName.isNotEmpty()) {
                                providersInSelectStyleMembers.add(providerName)
                            }
                        } else {
                            policiesInSelectStyleMembers.add(member.kLPolicyUnquotedName())
                        }
                    }
                    applyUseDirective(policiesInSelectStyleMembers, providersInSelectStyleMembers)
                    policyNames = policiesInSelectStyleMembers
                    policyProviderNames = providersInSelectStyleMembers
                    // Resolution happens after `applyUseDirective`, so with `use=true` the member
                    // list is empty and a named default keeps whatever index was set earlier, or
                    // -1.
                    defaultWrittenAsName?.let { defaultName ->
                        val defaultKey = defaultName.kLPolicyNameMatchKey()
                        // An exact name match is preferred over a match on `kLPolicyNameMatchKey`.
                        // Example: members `[a, A]` with `default=A` give 1, while a name matching
                        // neither leaves the index unchanged.
                        val indexByExactName = policiesInSelectStyleMembers.indexOf(defaultName).takeIf { it >= 0 }
                        val idx =
                            indexByExactName
                                ?: policiesInSelectStyleMembers.indexOfFirst { it.kLPolicyNameMatchKey() == defaultKey }.takeIf { it >= 0 }
                        if (idx != null) {
                            defaultPolicyIndex = idx
                        }
                    }
                }

                /**
                 * Handles keys that the per-type parsers do not. Keys are lower-cased with the
                 * default locale, and unrecognised keys are kept as raw `key=value` text in
                 * `extraParams` for write-back.
                 */
                private fun consumeExtendedParam(key: String, value: String) {
                    // The list of known keys mapped to `Unit` below is dropped on purpose: such a
                    // key reaching this point belongs to another group type, and it is neither
                    // stored nor kept in `extraParams`.
                    when (key.lowercase(Locale.getDefault())) {
                        "include-other-group" -> {
                            val includedName = value.trim().kLPolicyUnquotedName()
                            // Duplicates are compared by the exact unquoted name. Each new name
                            // makes a new list, so `includeOtherGroupNames` is never changed in
                            // place.
                            if (includedName.isNotEmpty() && includedName !in includeOtherGroupNames) {
                                includeOtherGroupNames = includeOtherGroupNames + includedName
                            }
                        }
                        "underlying-proxy" -> {
                            val underlyingProxyName = value.trim().kLPolicyUnquotedName()
                            // On an SSID group, the setting is kept only as raw extra text. On
                            // every other type, a non-empty name sets `underlyingProxy`.
                            if (type == KLPolicyGroupType.SSID) {
                                extraParams = extraParams + "${key}=${value}"
                            } else if (underlyingProxyName.isNotEmpty()) {
                                underlyingProxy = underlyingProxyName
                            }
                        }
                        "external-policy-modifier" -> {
                            // Strips one pair of surrounding double quotes. An empty result leaves
                            // any earlier modifier in place, and `extendedParamsString` always
                            // writes the value back in quotes.
                            val modifier = value.trim()
                            val unquotedModifier =
                                if (modifier.length >= 2 && modifier.startsWith("\"") && modifier.endsWith("\"")) {
                                    modifier.substring(1, modifier.length - 1)
                                } else {
                                    modifier
                                }
                            if (unquotedModifier.isNotEmpty()) {
                                externalPolicyModifier = unquotedModifier
                            }
                        }
                        "policy-path" -> {
                            val policyPathValue = value.trim()
                            val unquotedPolicyPath =
                                if (policyPathValue.length >= 2 && policyPathValue.startsWith("\"") && policyPathValue.endsWith("\"")) {
                                    policyPathValue.substring(1, policyPathValue.length - 1)
                                } else {
                                    policyPathValue
                                }
                            if (unquotedPolicyPath.isNotEmpty()) {
                                policyPath = unquotedPolicyPath
                            }
                        }
                        "update-interval" -> {
                            // A value that does not parse gives 0, and `extendedParamsString` then
                            // leaves `update-interval` out.
                            policyPathUpdateInterval = objcLongValue(value)
                        }
                        "include-all-proxies" -> {
                            includeAllProxies = objcBoolValue(value)
                        }
                        "policy-regex-filter" -> {
                            // The flag makes the filter be written back under this keyword instead
                            // of `filter`. The regex itself is stored in the same field as
                            // `filter=`.
                            usesPolicyRegexFilterKeyword = true
                            setProviderFilterParam(value, exclude = false)
                        }
                        "timeout", "url", "use", "filter", "exclude-filter", "expected-status", "hidden", "tolerance", "idle-timeout", "lazy", "default", "select", "policy-select-name", "max-failed-times", "interval", "strategy" -> Unit
                        "exclude-type" -> setProviderExcludeTypesParam(value)
                        else -> {
                            extraParams = extraParams + "${key}=${value}"
                        }
                    }
                }

                /**
                 * Output order is fixed: filters, exclude-type, policy-path with its interval,
                 * include-all-proxies, each included group, underlying-proxy, modifier, and
                 * finally the raw extras in the order they were parsed. Each part starts with `,
                 * `.
                 */
                private fun extendedParamsString(): String {
                    var result = ""
                    if (providerFilterRegex.isNotEmpty()) {
                        val filterKeyword = if (usesPolicyRegexFilterKeyword) "policy-regex-filter" else "filter"
                        // `quotedIfNeeded` adds quotes only for values containing a comma or
                        // space, so that the line can be split again outside quotes.
                        result += ", ${filterKeyword}=${providerFilterRegex.quotedIfNeeded()}"
                    }
                    if (providerExcludeFilterRegex.isNotEmpty()) {
                        result += ", exclude-filter=${providerExcludeFilterRegex.quotedIfNeeded()}"
                    }
                    if (providerExcludeTypes.isNotEmpty()) {
                        result += ", exclude-type=${providerExcludeTypes.quotedIfNeeded()}"
                    }
                    if (policyPath.isNotEmpty()) {
                        result += ", policy-path=${policyPath}"
                        if (policyPathUpdateInterval > 0) {
                            result += ", update-interval=${policyPathUpdateInterval}"
                        }
                    }
                    if (includeAllProxies) {
                        result += ", include-all-proxies=true"
                    }
                    includeOtherGroupNames.forEach { includedGroupName ->
                        result += ", include-other-group=${includedGroupName.kLPolicyQuotedName()}"
                    }
                    if (underlyingProxy.isNotEmpty()) {
                        result += ", underlying-proxy=${underlyingProxy.kLPolicyQuotedName()}"
                    }
                    if (externalPolicyModifier.isNotEmpty()) {
                        result += ", external-policy-modifier=\"${externalPolicyModifier}\""
                    }
                    // Extras are written verbatim as they were captured, including any quotes or
                    // spacing in the value.
                    result += extraParams.joinToString(separator = "") { ", ${it}" }
                    return result
                }

                /**
                 * Only `1`, `yes` and `true` (any case, trimmed) count as true. Any other text,
                 * including an empty value, is false.
                 */
                private fun objcBoolValue(value: String): Boolean {
                    val trimmedValue = value.trim().lowercase(Locale.getDefault())
                    return when (trimmedValue) {
                        "1", "yes", "true" -> true
                        else -> false
                    }
                }

                /**
                 * Example: `" 600 "` gives 600, while `"600s"` or an empty value gives 0.
                 */
                private fun objcLongValue(value: String): Long {
                    val trimmedValue = value.trim()
                    return trimmedValue.toLongOrNull() ?: 0L
                }

                /**
                 * Later `filter`/`exclude-filter` occurrences overwrite earlier ones, but an empty
                 * or invalid value returns early and keeps whatever was stored before.
                 */
                private fun setProviderFilterParam(regexValue: String, exclude: Boolean) {
                    var regex = regexValue
                    // Strips one matching pair of double or single quotes. A lone quote or
                    // mismatched quotes are kept as part of the regex.
                    if (regex.length >= 2 &&
                        ((regex.startsWith("\"") && regex.endsWith("\"")) ||
                            (regex.startsWith("'") && regex.endsWith("'")))
                    ) {
                        regex = regex.substring(1, regex.length - 1)
                    }
                    if (regex.isEmpty()) {
                        return
                    }
                    // The pattern is compiled with `java.util.regex.Pattern` only to check its
                    // syntax. The compiled result is discarded and only the string is stored.
                    try {
                        Pattern.compile(regex)
                    } catch (error: Exception) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "Policy group ${name} has an invalid ${if (exclude) "exclude-filter" else "filter"} regex; the filter is ignored"
                                },
                                level,
                            )
                        }
                        return
                    }
                    if (exclude) {
                        providerExcludeFilterRegex = regex
                    } else {
                        providerFilterRegex = regex
                    }
                }

                /**
                 * Trims the value, strips one matching pair of quotes, splits on `|` and
                 * canonicalises each token. The raw text and the token list are stored together,
                 * or neither is stored.
                 */
                private fun setProviderExcludeTypesParam(value: String) {
                    var tokenString = value.trim()
                    if (tokenString.length >= 2 &&
                        ((tokenString.startsWith("\"") && tokenString.endsWith("\"")) ||
                            (tokenString.startsWith("'") && tokenString.endsWith("'")))
                    ) {
                        tokenString = tokenString.substring(1, tokenString.length - 1)
                    }
                    if (tokenString.isEmpty()) {
                        return
                    }
                    // Empty tokens are dropped and duplicates removed after canonicalisation, so
                    // `X|X|` yields at most one token.
                    val canonicalTokens =
                        tokenString.split('|')
                            .map { it.kLPolicyCanonicalTypeToken() }
                            .filter { it.isNotEmpty() }
                            .distinct()
                    // If no token survives, the earlier exclude-type setting, if any, stays in
                    // place.
                    if (canonicalTokens.isEmpty()) {
                        return
                    }
                    providerExcludeTypes = tokenString
                    excludedProviderTypeTokens = canonicalTokens
                }

                /**
                 * Wraps the value in double quotes when it contains a comma or a space. Other
                 * values are returned unchanged.
                 */
                private fun String.quotedIfNeeded(): String =
                    if (this.contains(',') || this.contains(' ')) "\"${this}\"" else this

                /**
                 * Lower-cases with `Locale.ROOT` only for the comparison. A key that is not an
                 * alias is returned in its original case, so callers that match on lower-case
                 * literals miss mixed-case keys.
                 */
                private fun probeParamKey(key: String): String =
                    when (key.lowercase(Locale.ROOT)) {
                        "url", "test-url" -> "url"
                        "hidden" -> "HIDDEN"
                        "timeout", "test-timeout" -> "timeout"
                        else -> key
                    }

                // Reads a parameter's value from the original line, keeping any '=' inside the value.
                private fun rawParamValue(key: String): String? {
                    // All spaces are removed before searching, so the value returned never
                    // contains spaces.
                    val sanitized = KLLine.contentStringOf(oriString).replace(" ", "")
                    val parameterPrefix = "$key="
                    var searchStart = 0
                    while (searchStart < sanitized.length) {
                        val keyRange = sanitized.indexOf(parameterPrefix, searchStart, ignoreCase = true)
                        if (keyRange < 0) {
                            break
                        }
                        // A match counts only at the start of the text or right after a comma, so
                        // a key such as `test-url=` is not found inside `xtest-url=`. A rejected
                        // match restarts the search past that key.
                        if (keyRange != 0 && sanitized[keyRange - 1] != ',') {
                            searchStart = keyRange + parameterPrefix.length
                            continue
                        }
                        // The value runs to the next comma or to the end of the text. A quoted
                        // value containing a comma is therefore cut at that comma.
                        val value = sanitized.substring(keyRange + parameterPrefix.length)
                        val commaIndex = value.indexOf(',')
                        if (commaIndex < 0) {
                            return value
                        }
                        return value.substring(0, commaIndex)
                    }
                    return null
                }

                /**
                 * Double quotes toggle the quoted state and stay in the output parts. Example:
                 * `a,"b,c",` splits into `a`, `"b,c"` and a trailing empty string. The result
                 * always has at least one element, even for empty input.
                 */
                private fun splitOutsideQuotes(
                    string: String,
                    separator: Char,
                ): MutableList<String> {
                    val parts = mutableListOf<String>()
                    val current = StringBuilder()
                    var inQuote = false
                    for (character in string) {
                        // A single quote does not toggle the quoted state, so only double quotes
                        // protect separators.
                        if (character == '"') {
                            inQuote = !inQuote
                        }
                        if (character == separator && !inQuote) {
                            parts.add(current.toString())
                            current.setLength(0)
                        } else {
                            current.append(character)
                        }
                    }
                    parts.add(current.toString())
                    return parts
                }

                /**
                 * Returns the text before the first `#`, `;` or `//` that is outside double quotes
                 * and either starts the string or follows whitespace. Example: `a=b #x` becomes
                 * `a=b ` with its trailing space kept, while `a#b` is left whole.
                 */
                private fun stripSubnetComment(string: String): String {
                    var inQuote = false
                    for (index in string.indices) {
                        val character = string[index]
                        if (character == '"') {
                            inQuote = !inQuote
                            continue
                        }
                        if (inQuote) {
                            continue
                        }
                        val isCommentStart =
                            character == '#' || character == ';' ||
                                (character == '/' && index + 1 < string.length && string[index + 1] == '/')
                        // Requiring whitespace before the marker keeps `#` or `//` inside unquoted
                        // values from being cut.
                        if (isCommentStart && (index == 0 || string[index - 1].isWhitespace())) {
                            return string.substring(0, index)
                        }
                    }
                    return string
                }

                /**
                 * Holds the probe URL that the url-test, fallback and load-balance parsers pass to
                 * `applyDefaultURL` when the line gives none.
                 */
                companion object {
                    const val DEFAULT_PROBE_URL = "http://www.gstatic.com/generate_204"
                }
            }
