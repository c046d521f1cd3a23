package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms a DNS-over-TCP service label for one bounded log line.
 */
internal object SetDnsServersBounded3 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // Same 96 bound as the other plain endpoint labels, applied per service entry.
        return KLLogManager.boundedString(server, 96)
    }
}
