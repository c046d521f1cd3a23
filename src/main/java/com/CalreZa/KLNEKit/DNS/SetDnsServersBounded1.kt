package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms an IPv4 DNS endpoint label for one bounded log line.
 */
internal object SetDnsServersBounded1 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // 96 bounds one endpoint label. The DoH, DoH3, DoQ and DoT labels use 160.
        return KLLogManager.boundedString(server, 96)
    }
}
