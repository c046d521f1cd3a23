package com.CalreZa.KLNEKit.DNS

/**
 * Warning text for an always-real-ip domain whose regex could not be created.
 *
 * @property domain invalid domain pattern
 */
class SetAlwaysRealIpsWarning1(
    private val domain: String
) : () -> String {
    override fun invoke(): String {
        // The pattern is appended exactly as given, with no length bound applied here.
        return "Failed to create regex for always-real-ip domain: " + domain
    }
}
