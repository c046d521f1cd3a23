/*
 * Builds a message with the user rule count, read when invoked rather than when constructed.
 */
package com.CalreZa.KLNEKit.Manager

class ChangeUserRulesVerbose : () -> String {
    override fun invoke(): String = "User rules changed: ${KLRuleManager.userRuleSource.size} rule(s) now ahead of the profile"
}
