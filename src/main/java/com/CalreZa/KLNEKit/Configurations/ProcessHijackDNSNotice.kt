package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Notice for a hijack-dns entry that is not an address[:port]; the entry is redacted. */
internal class ProcessHijackDNSNotice(private val bad: String) : () -> String {
    /**
     * Only the entry is redacted, with limit 64; the address[:port] wording is fixed.
     */
    override fun invoke(): String = "hijack-dns entry ignored, not an address[:port]: ${KLLogManager.redactedString(bad, 64)}"
}
