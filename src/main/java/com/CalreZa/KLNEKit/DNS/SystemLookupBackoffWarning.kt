/*
 * Reads KLDNSManager.syslibConsecutiveFailures when invoked, so the count shown is the value at
 * log time, not at construction.
 */
package com.CalreZa.KLNEKit.DNS

internal class SystemLookupBackoffWarning : (() -> String) {
    override fun invoke(): String =
        StringBuilder().append("[SYS]Backoff enabled after ")
            .append(KLDNSManager.syslibConsecutiveFailures)
            .append(" consecutive failures")
            .toString()
}
