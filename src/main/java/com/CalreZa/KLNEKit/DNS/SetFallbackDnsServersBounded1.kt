package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms one fallback-pool entry label for bounded logging.
 */
internal object SetFallbackDnsServersBounded1 : Function1<String, CharSequence> {
    override fun invoke(entry: String): CharSequence {
        // Uses the same 96 bound as the direct-pool entries.
        return KLLogManager.boundedString(entry, 96)
    }
}
