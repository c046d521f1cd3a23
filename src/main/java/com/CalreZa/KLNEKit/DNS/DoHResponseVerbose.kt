/*
 * Lazily builds a verbose line noting a DoH response for a qname and qtype.
 */
package com.CalreZa.KLNEKit.DNS

class DoHResponseVerbose(
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String = "[DoH]Get response for $qname($qtype)"
}
