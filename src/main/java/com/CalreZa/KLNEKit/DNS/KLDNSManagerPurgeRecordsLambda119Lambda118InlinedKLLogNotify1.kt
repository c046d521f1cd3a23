/*
 * Returns the fixed notice text for a purge of DNS records.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerPurgeRecordsLambda119Lambda118InlinedKLLogNotify1 : Function0<String> {

    override fun invoke(): String {
        return "DNS Records purged"
    }
}
