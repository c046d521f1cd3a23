/*
 * Supplies, when invoked, the fixed message text saying every host rule was removed.
 */
package com.CalreZa.KLNEKit.DNS

private class AllHostRulesRemovedNotice : () -> String {
    override fun invoke(): String {
        return "All Host Rules Removed"
    }
}
