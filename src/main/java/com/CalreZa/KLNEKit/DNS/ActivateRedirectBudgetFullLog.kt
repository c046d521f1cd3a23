/*
 * Lazily yields the fixed message for a DNS redirect refused because its pending budget is full.
 */
package com.CalreZa.KLNEKit.DNS

private class ActivateRedirectBudgetFullLog : () -> String {
    override fun invoke() = "Rejecting DNS redirect because its pending budget is full"
}
