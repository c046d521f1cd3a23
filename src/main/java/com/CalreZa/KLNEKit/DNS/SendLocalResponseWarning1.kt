package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Warning for a configured host alias that loops back on itself.
 *
 * @property redirect parsed local DNS redirect state
 * @property localHost configured host override matching the redirected domain
 */
class SendLocalResponseWarning1(
    private val redirect: KLDNSManager.KLLocalRedirect,
    private val localHost: KLHost
) : () -> String {
    override fun invoke(): String {
        // The alias name and its configured target are bounded separately, each at 253, the
        // longest dotted domain name DNS permits.
        return "[Host] alias " + KLLogManager.boundedString(
            redirect.question.qname,
            253
        ) + " = " + KLLogManager.boundedString(localHost.function, 253) + " loops back on itself; answering no data"
    }
}
