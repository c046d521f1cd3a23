/*
 * Reports a session's new routing policy only when a user rule matches it and the before and after
 * table decisions name different policies. The user-rules-only state is built once at construction
 * from the user rules and the after state.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Network.KLConnectSession

/** Change-focused view over two rule match states. */
class KLRuleTableChange(
    private val before: KLRuleManager.MatchState,
    private val after: KLRuleManager.MatchState,
    userRules: List<KLRule>
) {
    private val userRulesOnly: KLRuleManager.MatchState =
        KLRuleManager.userRulesOnlyState(userRules, after)

    /**
     * New policy for a session matched by a user rule whose policy changed, or null otherwise.
     */
    fun reroutedPolicyOf(session: KLConnectSession): String? {
        // A session that no user rule matches returns null, even if its table decision changed.
        if (KLRuleManager.firstMatchingRuleOf(session, userRulesOnly) == null) return null
        val oldDecision = KLRuleManager.tableRuleOf(session, before)
        val newDecision = KLRuleManager.tableRuleOf(session, after)
        // An empty new direction is never reported as a reroute.
        if (newDecision.direction.isEmpty() || samePolicy(oldDecision, newDecision)) return null
        return newDecision.direction
    }

    fun reroutes(session: KLConnectSession): Boolean = reroutedPolicyOf(session) != null

    /**
     * Compares the kLPolicyNameMatchKey values, not the raw direction strings.
     */
    private fun samePolicy(left: KLRule, right: KLRule): Boolean {
        return kLPolicyNameMatchKey(left.direction) == kLPolicyNameMatchKey(right.direction)
    }
}
