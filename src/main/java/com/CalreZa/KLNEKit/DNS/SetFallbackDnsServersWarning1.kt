package com.CalreZa.KLNEKit.DNS

/**
 * Warning that the fallback DNS pool has no usable upstream.
 */
class SetFallbackDnsServersWarning1 : () -> String {
    override fun invoke(): String {
        // Takes no arguments, so it returns the same fixed text on every call.
        return "fallback-dns-server has no usable upstream; a failed primary lookup fails"
    }
}
