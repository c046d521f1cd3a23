/*
 * Lazily builds the log text saying the local NXDOMAIN record for key expired.
 */
package com.CalreZa.KLNEKit.DNS

internal class NxdomainExpiredLog(private val key: String) : (() -> String) {
    override fun invoke(): String = "Local NXDOMAIN record expired for $key"
}
