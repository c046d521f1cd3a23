package app.editor

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType

/**
 * Analysis helpers for config lines and policies.
 */
object PolicyUtils {

    /**
     * Returns true if [type] is not one of the built-in policy types.
     */

    fun isCustomType(type: String): Boolean =
        !builtinTypes.contains(type)

    /**
     * Lookups are exact and case-sensitive, so isCustomType("Direct") returns true.
     */
    val builtinTypes = setOf(
        "direct",
        "reject",
        "scheme"
    )


    /**
     * Returns true if [line] parses as a policy that is neither direct nor reject.
     */
    fun isRoutablePolicy(line: String): Boolean {
        // A line that fails to parse counts as not routable instead of throwing.
        val p = runCatching { KLPolicy(line) }.getOrNull() ?: return false
        return p.type != KLPolicyType.Direct && p.type != KLPolicyType.Reject
    }

    /**
     * Returns null if [policy] is testable; otherwise the reason. When [policy] or one of
     * [allPolicies] is a WireGuard or AmneziaWG policy with a method set, the first such policy
     * decides between [SectionPolicy] and [SectionUpstream]; else the reason is [OtherReason].
     */
    fun findUntestableReason(policy: KLPolicy, allPolicies: List<KLPolicy>): UntestableReason? {
        // A null reason from the tester means the policy is testable, so no other checks run.
        val reason = KLPolicyTester.untestableReasonForPolicy(policy, allPolicies) ?: return null
        // The policy is checked before allPolicies, so it is chosen whenever it qualifies on its
        // own.
        val nativeOwner = (listOf(policy) + allPolicies).firstOrNull {
            it.type in setOf(
                KLPolicyType.WireGuard,
                KLPolicyType.AmneziaWG
            ) && it.method.isNotEmpty()
        }
            ?: return OtherReason(reason.toString())
        val kind = if (nativeOwner.type == KLPolicyType.AmneziaWG) "AmneziaWG" else "WireGuard"
        // Identity comparison, so only the policy object itself yields SectionPolicy. Any other
        // qualifying policy, even an equal one, is reported as upstream.
        if (nativeOwner === policy) return SectionPolicy(kind)
        return SectionUpstream(nativeOwner.name, kind)
    }
}
