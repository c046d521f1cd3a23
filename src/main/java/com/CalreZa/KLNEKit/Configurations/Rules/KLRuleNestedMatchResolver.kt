/*
 * Declares callbacks that decide whether a rule's nested script or rule set matches a connect
 * session; waiting for an address defaults to false.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Network.KLConnectSession

interface KLRuleNestedMatchResolver {
    fun nestedScriptMatches(rule: KLRule, session: KLConnectSession): Boolean

    fun nestedRuleSetMatches(rule: KLRule, session: KLConnectSession): Boolean

    fun nestedRuleSetWaitsForAddress(rule: KLRule, session: KLConnectSession): Boolean = false
}
