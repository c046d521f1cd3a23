/*
 * Lazily warns that an encrypted-DNS service string was malformed and that the given host with the
 * default port is used.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.internal.Ref

internal class TlsMalformedServiceFallbackWarning(
    private val service: String,
    private val host: Ref.ObjectRef<String>
) : (() -> String) {
    /**
     * host.element is read at invoke time, and the service string is redacted to a bound of 96.
     */
    override fun invoke(): String =
        "Malformed encrypted-DNS service " + KLLogManager.redactedString(service, 96) +
            ", using host " + host.element + " with default port"
}
