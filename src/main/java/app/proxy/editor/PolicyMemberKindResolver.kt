/*
 * Gives the label shown beside a policy-group member. It is empty for a known policy or an
 * unmatched name, groupLabel for a known group, and globalChoiceLabel for PROXY when that choice
 * is enabled.
 */
package app.proxy.editor

import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import app.editor.PolicyResolutionKind

class PolicyMemberKindResolver(
	private val policyKeys: Set<String>,
	private val groupKeys: Set<String>,
	private val proxyChoiceEnabled: Boolean,
	private val groupLabel: String,
	private val globalChoiceLabel: String
) : (String) -> String {
	override fun invoke(member: String): String {
		val matchKey = kLPolicyNameMatchKey(member.trim())
		return when (
			when {
				// Policy keys are checked before group keys, so a name in both sets gets no label.
				// An empty match key is also plain.
				matchKey.isEmpty() || policyKeys.contains(matchKey) -> PolicyResolutionKind.PLAIN

				groupKeys.contains(matchKey) -> PolicyResolutionKind.GROUP

				// PROXY is matched case-insensitively on the trimmed name itself, not on its match
				// key.
				proxyChoiceEnabled && member.trim().equals("PROXY", ignoreCase = true) -> PolicyResolutionKind.GLOBAL_CHOICE

				else -> PolicyResolutionKind.PLAIN
			}
		) {
			PolicyResolutionKind.PLAIN -> ""
			PolicyResolutionKind.GROUP -> groupLabel
			PolicyResolutionKind.GLOBAL_CHOICE -> globalChoiceLabel
		}
	}
}
