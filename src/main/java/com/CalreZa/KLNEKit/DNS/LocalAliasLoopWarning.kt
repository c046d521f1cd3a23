/*
 * Builds a warning that a host alias loops back on itself, showing the redirect's question qname
 * and the KLHost function field, each bounded at 253; the text is rebuilt on every invoke.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class LocalAliasLoopWarning(
    private val redirect: KLDNSManager.KLLocalRedirect,
    private val localHost: KLHost,
) : () -> String {
    override fun invoke(): String {
        return "[Host] alias ${KLLogManager.boundedString(redirect.question.qname, 253)} = ${
            KLLogManager.boundedString(localHost.function, 253)
        } loops back on itself; answering no data"
    }
}
