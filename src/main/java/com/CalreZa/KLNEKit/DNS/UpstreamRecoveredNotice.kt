/*
 * Lazily reports that a previously failing DNS upstream is answering again.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class UpstreamRecoveredNotice(
    private val source: String
) : (() -> String) {
    /**
     * The source is bounded to 160 characters, as in the matching failure notice.
     */
    override fun invoke(): String =
        "DNS upstream " + KLLogManager.boundedString(source, 160) + " is answering again"
}
