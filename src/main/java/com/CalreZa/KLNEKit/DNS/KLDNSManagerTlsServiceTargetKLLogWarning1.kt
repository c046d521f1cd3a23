/*
 * Warns about an unparseable encrypted-DNS service string. host is a shared Ref, so its element is
 * read when invoke runs and reflects any later reassignment. The service passes through
 * redactedString with limit 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.internal.Ref

class KLDNSManagerTlsServiceTargetKLLogWarning1(private val service: String, private val host: Ref.ObjectRef<String>) : () -> String {
                override fun invoke(): String = "Malformed encrypted-DNS service" +
                    " " + KLLogManager.redactedString(service, 96) +
                    ", using host " +
                    host.element +
                    " with default port"
            }
