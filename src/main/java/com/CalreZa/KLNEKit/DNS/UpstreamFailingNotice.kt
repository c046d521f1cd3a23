/*
 * Lazily reports an upstream that keeps failing, with its failure streak and hold-back time in
 * seconds.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class UpstreamFailingNotice(
    private val source: String,
    private val health: KLDNSManager.KLDNSUpstreamHealth
) : (() -> String) {
    /**
     * The source is bounded to 160 characters, and toInt drops any fraction of holdBack before the
     * s is appended.
     */
    override fun invoke(): String =
        "DNS upstream " + KLLogManager.boundedString(source, 160) +
            " has not answered " + health.consecutiveFailures +
            " question(s) in a row; passing it over for " + health.holdBack.toInt() + "s"
}
