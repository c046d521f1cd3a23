/*
 * Builds, on each invoke, a warning naming the domain whose always-real-ip regex could not be
 * created.
 */
package com.CalreZa.KLNEKit.DNS

internal class AlwaysRealIPRegexWarning(
    private val domain: String,
) : () -> String {
    override fun invoke(): String {
        return "Failed to create regex for always-real-ip domain: $domain"
    }
}
