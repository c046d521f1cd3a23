/*
 * Supplies, when invoked, the fixed message text saying all host rules were replaced.
 */
package com.CalreZa.KLNEKit.DNS

private class AllHostRulesReplaced: () -> String {
    override fun invoke(): String {
        return "All Host Rules Replaced"
    }
}
