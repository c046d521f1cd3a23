/*
 * Gives the starting value of one numbered editor field, read from a policy group and wrapped in
 * Compose mutable state so the editor can change it. Numeric limits become text, and a negative
 * value shows as empty. Enum types become lowercase hyphenated keywords.
 */
package app.proxy.editor

import androidx.compose.runtime.mutableStateOf
import com.CalreZa.KLNEKit.Configurations.Rules.KLLoadBalanceStrategy
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType

/**
 * Initial value of editor field number index, wrapped in a mutable state. A null group yields the empty
 * or default value for every field.
 */
class PolicyGroupPropertyProvider(
	private val group: KLPolicyGroup?,
	private val index: Int
) : () -> Any {
	override fun invoke(): Any {
		return when (index) {
			0 -> mutableStateOf(group?.name?.trim() ?: "")
			1 -> mutableStateOf(group?.underlyingProxy ?: "")
			// Any type not listed here, including a missing group, falls back to "select".
			2 -> mutableStateOf(
				when (group?.type) {
					KLPolicyGroupType.URLTest -> "url-test"
					KLPolicyGroupType.Fallback -> "fallback"
					KLPolicyGroupType.SSID -> "ssid"
					KLPolicyGroupType.LoadBalance -> "load-balance"
					KLPolicyGroupType.Relay -> "relay"
					else -> "select"
				}
			)
			3 -> mutableStateOf(group?.defaultPolicyName ?: "")
			4 -> mutableStateOf(group?.cellularPolicyName ?: "")
			// The SSID map becomes a list of key-value pairs so the editor can show it as rows.
			5 -> mutableStateOf(
				group?.SSIDPolicy?.map { Pair(it.key, it.value) } ?: emptyList<Pair<String, String>>()
			)
			6 -> mutableStateOf(group?.randomSelection ?: false)
			// A negative count means unset: -1 gives "" and 3 gives "3".
			7 -> mutableStateOf(group?.maxFailedTimes?.takeIf { it >= 0L }?.toString() ?: "")
			// Trimmed policy names with blanks dropped come first, then the provider names with a
			// prefix. A provider name that is blank after trimming leaves only the bare prefix and
			// is dropped. For example, names [" A ", ""] and providers ["p1"] give ["A",
			// "policy-provider:p1"].
			8 -> mutableStateOf(
				(group?.policyNames?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()) +
					(group?.policyProviderNames
						?.map { "policy-provider:" + it.trim() }
						?.filter { it != "policy-provider:" } ?: emptyList())
			)
			// A missing or blank URL falls back to the fixed probe address.
			9 -> mutableStateOf(group?.url?.takeIf { it.isNotBlank() } ?: "https://www.gstatic.com/generate_204")
			10 -> mutableStateOf(group?.interval?.takeIf { it >= 0L }?.toString() ?: "")
			11 -> mutableStateOf(group?.tolerance?.takeIf { it >= 0L }?.toString() ?: "")
			12 -> mutableStateOf(group?.timeout?.takeIf { it >= 0L }?.toString() ?: "")
			13 -> mutableStateOf(group?.lazy ?: false)
			14 -> mutableStateOf(group?.expectedStatus ?: "")
			15 -> mutableStateOf(group?.idleTimeout?.takeIf { it >= 0L }?.toString() ?: "")
			16 -> mutableStateOf(group?.hidden ?: false)
			// This index is compared as an Int rather than a Long, but the rule is the same: -1
			// shows as empty.
			17 -> mutableStateOf(group?.defaultPolicyIndex?.takeIf { it >= 0 }?.toString() ?: "")
			18 -> mutableStateOf(
				when (group?.strategy) {
					KLLoadBalanceStrategy.ConsistentHashing -> "consistent-hashing"
					KLLoadBalanceStrategy.StickySessions -> "sticky-sessions"
					else -> "round-robin"
				}
			)
			// Index 19 is the include filter, and every index above 19 or below 0 falls through to
			// the exclude filter.
			19 -> mutableStateOf(group?.providerFilterRegex ?: "")
			else -> mutableStateOf(group?.providerExcludeFilterRegex ?: "")
		}
	}
}
