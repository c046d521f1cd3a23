/*
 * Supplies fixed warning text for a direct-dns-server that has no usable upstream.
 */
package com.CalreZa.KLNEKit.DNS

internal class DirectDNSNoUpstreamWarning : () -> String {
    override fun invoke() = "direct-dns-server has no usable upstream; the primary pool answers direct domains"
}
