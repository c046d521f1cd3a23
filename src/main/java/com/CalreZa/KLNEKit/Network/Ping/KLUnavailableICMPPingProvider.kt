/*
 * Fallback ICMP provider that sends nothing. Each ping returns NotReachable with -1 and logs a
 * developer message only when file logging allows that level and some log section is enabled.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

class KLUnavailableICMPPingProvider : KLICMPPingProvider {
    override fun ping(host: String, timeoutMs: Int): KLPingResult {
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "ICMP ping is not available without a platform raw-socket provider." },
                level
            )
        }
        return KLPingResult(KLPingResultType.NotReachable, -1L)
    }
}
