/*
 * Builds an info line on demand that reports which pool failed for one question and which pool the
 * retry goes to. Both role names are lowercased with Locale.ROOT, so the text does not change with
 * the device's default locale.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import java.util.Locale

class KLDNSManagerSettleFailureKLLogInfo2(private val redirect: KLDNSManager.KLLocalRedirect, private val nextRole: KLDNSUpstreamRole) : () -> String {
                override fun invoke(): String = "DNS qname=" +
                    KLLogManager.boundedString(redirect.question.qname, 253) + " qtype=" +
                    redirect.question.qtype + ": " +
                    redirect.role.name.lowercase(Locale.ROOT) +
                    " pool failed, retrying on the " +
                    nextRole.name.lowercase(Locale.ROOT) +
                    " pool"
            }
