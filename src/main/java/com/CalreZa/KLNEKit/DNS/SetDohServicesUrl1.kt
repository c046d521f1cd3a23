package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Transforms a DoH service URL into a bounded URL summary for one log line.
 */
internal object SetDohServicesUrl1 : Function1<String, CharSequence> {
    override fun invoke(server: String): CharSequence {
        // Uses urlSummary with a 160 limit, unlike plain entries, which are bounded at 96.
        return KLLogManager.urlSummary(server, 160)
    }
}
