package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms a DoQ service label for one bounded log line.
 */
internal object SetDoqServicesBounded1 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // 160 matches the DoT and DoH limits, which is larger than the 96 used for plain
        // endpoints.
        return KLLogManager.boundedString(server, 160)
    }
}
