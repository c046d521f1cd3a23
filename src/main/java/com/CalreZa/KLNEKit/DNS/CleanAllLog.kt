/*
 * Lazily yields the fixed message logged once the DNS configuration is cleaned.
 */
package com.CalreZa.KLNEKit.DNS

private class CleanAllLog : () -> String {
    override fun invoke() = "DNS Configuration Cleaned"
}
