/*
 * Reads KLDNSManager.syslibConsecutiveFailures at invoke time, so it shows the count current then.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerStartSystemLookupLambda302Lambda301KLLogWarning1 : () -> String {
            override fun invoke(): String =
                "[SYS]Backoff enabled after "+KLDNSManager.syslibConsecutiveFailures+" consecutive failures"
        }
