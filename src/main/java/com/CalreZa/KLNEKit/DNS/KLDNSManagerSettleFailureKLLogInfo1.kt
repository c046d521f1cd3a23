/*
 * Builds an info line on demand saying a question fell back from the encrypted servers to the
 * plain ones. The qname goes through boundedString with limit 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerSettleFailureKLLogInfo1(private val redirect: KLDNSManager.KLLocalRedirect) : () -> String {
                override fun invoke(): String =
                    "DNS qname=" + KLLogManager.boundedString(redirect.question.qname, 253) +
                        " qtype=" + redirect.question.qtype +
                        ": the encrypted servers did not answer, asking the plain ones"
            }
