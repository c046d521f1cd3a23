/*
 * Lazily reports a NODATA reply for a question that has no usable address, showing its qname and
 * qtype as they print.
 */
package com.CalreZa.KLNEKit.DNS

private class LocalHostNoUsableAddressLog(
    private val question: KLDNSQuestion,
) : () -> String {
    override fun invoke(): String {
        val qname = question.qname
        return "Local DNS: no usable address for $qname " +
            "(qtype ${question.qtype}); returning NODATA"
    }
}
