package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms a DoH3 service label into a redacted, bounded log string.
 */
internal object SetDoh3ServicesRedacted1 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // Uses redactedString instead of boundedString, with 160 as the limit.
        return KLLogManager.redactedString(server, 160)
    }
}
