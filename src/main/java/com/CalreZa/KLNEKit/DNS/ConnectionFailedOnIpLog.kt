/*
 * Builds, when invoked, the message that a connection to one address of a record failed and how
 * many of the record's addresses are held back.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class ConnectionFailedOnIpLog(
    private val key: String,
    private val ip: String,
    private val failed: Map<*, *>,
    private val record: KLDNSRecord,
) : () -> String {
    override fun invoke(): String {
        // The key goes through KLLogManager.boundedString with a limit of 253; failed.size and
        // record.ips.size are read at invoke time, giving text such as 1 of its 3.
        val s = KLLogManager.boundedString(key, 253)
        return "DNS record of $s: a connection failed on $ip; ${failed.size} of its ${record.ips.size}" +
            " address(es) are held back"
    }
}
