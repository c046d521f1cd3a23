/*
 * Lazily builds the log text saying an NXDOMAIN record was found for key.
 */
package com.CalreZa.KLNEKit.DNS

internal class NxdomainFoundLog(private val key: String) : (() -> String) {
    override fun invoke(): String = "Found NXDOMAIN record for $key"
}
