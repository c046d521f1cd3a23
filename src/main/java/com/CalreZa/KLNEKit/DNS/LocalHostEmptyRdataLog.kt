/*
 * Lazily reports an address skipped because its RDATA is empty, labelling it AAAA when
 * addressIsIPv6 is true and A otherwise.
 */
package com.CalreZa.KLNEKit.DNS

private class LocalHostEmptyRdataLog(
    private val question: KLDNSQuestion,
    private val addressIsIPv6: Boolean,
) : () -> String {
    override fun invoke(): String {
        return "Local DNS: empty RDATA for ${question.qname} " +
            "(${if (addressIsIPv6) "AAAA" else "A"}); skipping that address"
    }
}
