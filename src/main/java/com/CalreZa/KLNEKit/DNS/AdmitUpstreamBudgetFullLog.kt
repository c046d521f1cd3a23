/*
 * Lazily yields the fixed message for an upstream skipped because its attempt budget is full.
 */
package com.CalreZa.KLNEKit.DNS

private class AdmitUpstreamBudgetFullLog : () -> String {
    override fun invoke() = "Skipping DNS upstream because its attempt budget is full"
}
