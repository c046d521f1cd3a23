/*
 * Supplies fixed warning text for a fallback-dns-server that has no usable upstream.
 */
package com.CalreZa.KLNEKit.DNS

internal class FallbackDNSNoUpstreamWarning : () -> String {
    override fun invoke() = "fallback-dns-server has no usable upstream; a failed primary lookup fails"
}
