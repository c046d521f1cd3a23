package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms a DNS-over-policy TCP endpoint label for one bounded log line.
 */
internal object SetDnsServersBounded2 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // Same 96 bound as the IPv4 labels, applied to one label at a time.
        return KLLogManager.boundedString(server, 96)
    }
}
