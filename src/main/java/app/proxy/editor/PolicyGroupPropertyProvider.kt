package app.proxy.editor

import com.CalreZa.KLNEKit.Configurations.Rules.KLLoadBalanceStrategy
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType

/**
 * Initial value of editor field number index, wrapped by u0.b_2.t. A null group yields the empty
 * or default value for every field.
 */
class PolicyGroupPropertyProvider(
	private val group: KLPolicyGroup?,
	private val index: Int
) : () -> Any? {
	override fun invoke(): Any? {
		return when (index) {
			0 -> u0.b_2.t(group?.name?.trim() ?: "")
			1 -> u0.b_2.t(group?.underlyingProxy ?: "")
			2 -> u0.b_2.t(
				when (group?.type) {
					KLPolicyGroupType.URL_TEST -> "url-test"
					KLPolicyGroupType.FALLBACK -> "fallback"
					KLPolicyGroupType.SSID -> "ssid"
					KLPolicyGroupType.LOAD_BALANCE -> "load-balance"
					KLPolicyGroupType.RELAY -> "relay"
					else -> "select"
				}
			)
			3 -> u0.b_2.t(group?.defaultPolicyName ?: "")
			4 -> u0.b_2.t(group?.cellularPolicyName ?: "")
			5 -> u0.b_2.t(
				group?.SSIDPolicy?.map { Pair(it.key, it.value) } ?: emptyList<Pair<String, String>>()
			)
			6 -> u0.b_2.t(group?.randomSelection ?: false)
			// Negative numbers mean unset and show as an empty field, so -1 gives "".
			7 -> u0.b_2.t(group?.maxFailedTimes?.takeIf { it >= 0L }?.toString() ?: "")
			// Members are trimmed plain names followed by prefixed provider names, with blanks
			// dropped. For example [" A ", ""] and ["p1", " "] give ["A", "policy-provider:p1"].
			8 -> u0.b_2.t(
				(group?.policyNames?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()) +
					(group?.policyProviderNames
						?.map { "policy-provider:" + it.trim() }
						?.filter { it != "policy-provider:" } ?: emptyList())
			)
			// A blank URL falls back to the generate_204 probe URL.
			9 -> u0.b_2.t(group?.url?.takeIf { it.isNotBlank() } ?: "https://www.gstatic.com/generate_204")
			10 -> u0.b_2.t(group?.interval?.takeIf { it >= 0L }?.toString() ?: "")
			11 -> u0.b_2.t(group?.tolerance?.takeIf { it >= 0L }?.toString() ?: "")
			12 -> u0.b_2.t(group?.timeout?.takeIf { it >= 0L }?.toString() ?: "")
			13 -> u0.b_2.t(group?.lazy ?: false)
			14 -> u0.b_2.t(group?.expectedStatus ?: "")
			15 -> u0.b_2.t(group?.idleTimeout?.takeIf { it >= 0L }?.toString() ?: "")
			16 -> u0.b_2.t(group?.hidden ?: false)
			17 -> u0.b_2.t(group?.defaultPolicyIndex?.takeIf { it >= 0 }?.toString() ?: "")
			18 -> u0.b_2.t(
				when (group?.strategy) {
					KLLoadBalanceStrategy.CONSISTENT_HASHING -> "consistent-hashing"
					KLLoadBalanceStrategy.STICKY_SESSIONS -> "sticky-sessions"
					else -> "round-robin"
				}
			)
			19 -> u0.b_2.t(group?.providerFilterRegex ?: "")
			else -> u0.b_2.t(group?.providerExcludeFilterRegex ?: "")
		}
	}
}
