/*
 * Lazily yields the fixed message for a local DNS request refused because its pending budget is
 * full.
 */
package com.CalreZa.KLNEKit.DNS

private class AdmitLocalBudgetFullLog : () -> String {
    override fun invoke() = "Rejecting local DNS request because its pending budget is full"
}
