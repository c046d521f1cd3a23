/*
 * Lazily builds the ID-space-exhausted message, reading the redirect's question name only when
 * invoked.
 */
package com.CalreZa.KLNEKit.DNS

private class ActivateRedirectIdSpaceLog(
    private val redirect: KLDNSManager.KLLocalRedirect,
) : () -> String {
    override fun invoke() = "DNS request ID space exhausted for " + redirect.question.qname
}
