/*
 * Classifies policy types and lines, and turns the tester's untestable reason into a failure that
 * names the WireGuard-style policy behind it, if any.
 */
package app.editor

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType

internal object PolicyGroups {
    val builtinTypes: Set<String> = setOf("direct", "reject", "scheme")

    fun isNotBuiltinType(type: String): Boolean = type !in builtinTypes

    fun isForwardingPolicy(line: String): Boolean {
        // A line the KLPolicy constructor rejects counts as not forwarding instead of throwing.
        val policy = runCatching { KLPolicy(line) }.getOrNull() ?: return false
        return policy.type != KLPolicyType.Direct && policy.type != KLPolicyType.Reject
    }

    fun buildUntestableResult(policy: KLPolicy, policies: List<KLPolicy>): TestFailure? {
        val reason = KLPolicyTester.untestableReasonForPolicy(policy, policies) ?: return null
        // The policy itself is checked before the list, so it wins when both qualify; only entries
        // with a non-empty method count.
        val wireGuardPolicy = (listOf(policy) + policies).firstOrNull { candidate ->
            (candidate.type == KLPolicyType.WireGuard || candidate.type == KLPolicyType.AmneziaWG)
                && candidate.method.isNotEmpty()
        }

        return if (wireGuardPolicy == null) {
            OtherFailure(reason)
        } else {
            val vpnLabel = if (wireGuardPolicy.type == KLPolicyType.AmneziaWG) "AmneziaWG" else "WireGuard"
            // Identity check: an equal but distinct entry found in the list still yields
            // SectionUpstream.
            if (wireGuardPolicy === policy) {
                SectionPolicy(vpnLabel)
            } else {
                SectionUpstream(wireGuardPolicy.name, vpnLabel)
            }
        }
    }
}
