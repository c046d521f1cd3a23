package com.CalreZa.KLNEKit.DNS

/**
 * Each entry goes through BoundedPoolEntryTransform, which caps it at 96 characters. An
 * empty list logs only the prefix.
 */
class KLDNSManagerSetProxyDNSServersKLLogNotify1(private val entries: List<String>) : () -> String {
        override fun invoke(): String = "Proxy-server DNS pool: " +
            entries.joinToString(", ", transform = BoundedPoolEntryTransform)
    }
