/*
 * Announces that an upstream is answering again. Its source text goes through boundedString with
 * limit 160.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerUpstreamDidAnswerLockedKLLogNotify1(private val source: String) : () -> String {
            override fun invoke(): String =
                "DNS upstream " + KLLogManager.boundedString(source, 160) + " is answering again"
        }
