/*
 * Produces the initial Compose state for one editable field of a policy group form, picked by an
 * integer mode from 0 to 26; any other mode falls to the provider exclude filter regex. Each call
 * builds a new MutableState from the given group. When the group or the field is null, it uses a
 * blank, false, empty or default value instead. Enum values become lowercase hyphenated text and
 * numbers become strings, so the form edits them as text.
 */
package app.settings

import androidx.compose.runtime.mutableStateOf
import com.CalreZa.KLNEKit.Configurations.Rules.KLLoadBalanceStrategy
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType

/**
 * Invoked as a plain function. The result is typed Any, so each caller must cast it to the state
 * type its mode yields: String, Boolean or a list.
 */
internal class PolicyGroupFieldSupplier(
    private val input: KLPolicyGroup?,
    private val mode: Int
) : () -> Any {
    override fun invoke(): Any = when (mode) {
        // Only the name is trimmed here; the other text fields are passed through as stored.
        0 -> { val s = input?.name?.let { it.trim() }; mutableStateOf(s ?: "") }
        1 -> mutableStateOf(input?.providerExcludeTypes ?: "")
        // A null group, or any type not listed below (a select group included), maps to "select".
        2 -> mutableStateOf(
            when (input?.type) {
                KLPolicyGroupType.URLTest -> "url-test"
                KLPolicyGroupType.Fallback -> "fallback"
                KLPolicyGroupType.SSID -> "ssid"
                KLPolicyGroupType.LoadBalance -> "load-balance"
                KLPolicyGroupType.Relay -> "relay"
                else -> "select"
            }
        )
        3 -> mutableStateOf(input?.underlyingProxy ?: "")
        4 -> mutableStateOf(input?.includeAllProxies ?: false)
        5 -> mutableStateOf(input?.policyPath ?: "")
        // Zero and negatives leave this field empty, while the fields below keep 0. An update
        // interval of 0 shows as "", but a max failed times of 0 shows as "0".
        6 -> mutableStateOf(input?.policyPathUpdateInterval?.takeIf { it > 0 }?.toString() ?: "")
        7 -> mutableStateOf(input?.includeOtherGroupNames?.joinToString(", ") ?: "")
        8 -> mutableStateOf(input?.externalPolicyModifier ?: "")
        9 -> mutableStateOf(input?.usesSubnetKeyword ?: false)
        10 -> mutableStateOf(input?.defaultPolicyName ?: "")
        11 -> mutableStateOf(input?.maxFailedTimes?.takeIf { it >= 0 }?.toString() ?: "")
        12 -> mutableStateOf(input?.cellularPolicyName ?: "")
        // Flattened to key and value pairs in the map's iteration order, so the form can edit them
        // as rows.
        13 -> mutableStateOf(input?.SSIDPolicy?.map { Pair(it.key, it.value) } ?: emptyList())
        14 -> mutableStateOf(input?.randomSelection ?: false)
        // Plain policy names come first, then provider names with the policy-provider: prefix.
        // Names [" A ", ""] and providers ["p", " "] give ["A", "policy-provider:p"].
        15 -> {
            val proxies = input?.policyNames
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?: emptyList()
            val providers = input?.policyProviderNames
                ?.map { "policy-provider:" + it.trim() }
                ?.filter { it != "policy-provider:" }
                ?: emptyList()
            mutableStateOf(proxies + providers)
        }
        // A null or whitespace-only URL falls back to the fixed test URL. A non-blank one keeps
        // its surrounding spaces.
        16 -> mutableStateOf(input?.url?.takeIf { !it.trim().isEmpty() } ?: "https://www.gstatic.com/generate_204")
        17 -> mutableStateOf(input?.expectedStatus ?: "")
        18 -> mutableStateOf(input?.interval?.takeIf { it >= 0 }?.toString() ?: "")
        19 -> mutableStateOf(input?.tolerance?.takeIf { it >= 0 }?.toString() ?: "")
        20 -> mutableStateOf(input?.timeout?.takeIf { it >= 0 }?.toString() ?: "")
        21 -> mutableStateOf(input?.lazy ?: false)
        22 -> mutableStateOf(input?.idleTimeout?.takeIf { it >= 0 }?.toString() ?: "")
        23 -> mutableStateOf(input?.hidden ?: false)
        24 -> mutableStateOf(input?.defaultPolicyIndex?.takeIf { it >= 0 }?.toString() ?: "")
        // Any strategy other than the two listed, or none, shows as "round-robin".
        25 -> mutableStateOf(
            when (input?.strategy) {
                KLLoadBalanceStrategy.ConsistentHashing -> "consistent-hashing"
                KLLoadBalanceStrategy.StickySessions -> "sticky-sessions"
                else -> "round-robin"
            }
        )
        26 -> mutableStateOf(input?.providerFilterRegex ?: "")
        else -> mutableStateOf(input?.providerExcludeFilterRegex ?: "")
    }
}
