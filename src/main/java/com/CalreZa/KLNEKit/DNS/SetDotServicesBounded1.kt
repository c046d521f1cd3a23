package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms a DoT service label for one bounded log line.
 */
internal object SetDotServicesBounded1 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // Uses the same 160 limit as the DoQ labels.
        return KLLogManager.boundedString(server, 160)
    }
}
