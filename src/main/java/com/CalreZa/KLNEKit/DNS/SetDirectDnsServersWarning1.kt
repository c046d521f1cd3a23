package com.CalreZa.KLNEKit.DNS

/**
 * Warning that the direct DNS pool has no usable upstream.
 */
class SetDirectDnsServersWarning1 : () -> String {
    override fun invoke(): String {
        // Takes no arguments, so it returns the same fixed text every time.
        return "direct-dns-server has no usable upstream; the primary pool answers direct domains"
    }
}
