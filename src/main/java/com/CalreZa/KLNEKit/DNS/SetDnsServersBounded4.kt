package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms an IPv6 DNS endpoint label for one bounded log line.
 */
internal object SetDnsServersBounded4 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // Same 96 bound as the IPv4 labels. An IPv6 label gets no larger limit.
        return KLLogManager.boundedString(server, 96)
    }
}
