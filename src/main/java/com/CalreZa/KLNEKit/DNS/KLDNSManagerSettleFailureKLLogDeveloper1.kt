/*
 * Builds a developer log line only when invoke runs. The line reports a question that was answered
 * SERVFAIL while offline, and names the redirect question's qname (bounded to 253) and its qtype.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerSettleFailureKLLogDeveloper1(private val redirect: KLDNSManager.KLLocalRedirect) : () -> String {
                override fun invoke(): String =
                    "[OFFLINE] DNS qname=" + KLLogManager.boundedString(redirect.question.qname, 253) +
                        " qtype=" + redirect.question.qtype +
                        " answered SERVFAIL without being sent: there is no network"
            }
