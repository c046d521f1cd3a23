package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms one direct-pool entry label for bounded logging.
 */
internal object SetDirectDnsServersBounded1 : Function1<String, CharSequence> {
    override fun invoke(entry: String): CharSequence {
        // 96 is the same bound used for the fallback-pool entries and the plain server labels.
        return KLLogManager.boundedString(entry, 96)
    }
}
