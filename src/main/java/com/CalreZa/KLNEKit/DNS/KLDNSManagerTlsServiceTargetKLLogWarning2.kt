/*
 * Produces text identical to KLDNSManagerTlsServiceTargetKLLogWarning1: the service redacted with
 * limit 96, and the host taken from the shared Ref at invoke time, not at construction.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.internal.Ref

class KLDNSManagerTlsServiceTargetKLLogWarning2(private val service: String, private val host: Ref.ObjectRef<String>) : () -> String {
                override fun invoke(): String = "Malformed encrypted-DNS service" +
                    " " + KLLogManager.redactedString(service, 96) +
                    ", using host " +
                    host.element +
                    " with default port"
            }
