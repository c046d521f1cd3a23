package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Severity: INFO
 *
 * Message:
 * DNS record of ${KLLogManager.boundedString(key, 253)}: a connection failed on $ip; $heldCount of its ${record.ips.size} address(es) are held back
 */
class KLDNSManagerConnectionFailedOnIPInfo1(
    private val key: kotlin.String,
    private val ip: kotlin.String,
    private val failed: kotlin.collections.Map<*, *>,
    private val record: KLDNSRecord
) : Function0<String> {
    override fun invoke(): String {
        // Bounded with limit 253, the longest textual DNS name; this local shadows the parameter.
        val key = KLLogManager.boundedString(key, 253)
        val ip = ip
        // Held count is the failed map's size, e.g. 1 of 3 addresses.
        val heldCount = failed.size
        val recordSize = record.ips.size
        return "DNS record of $key: a connection failed on $ip; $heldCount of its $recordSize address(es) are held back"
    }
}
