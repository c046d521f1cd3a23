package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.node.DoubleNode

/** A number literal that keeps the source text as well as the numeric value.
 *  [asText] returns the source text. */
internal class KLJQLiteral(
    value: Double,
    val text: String
) : DoubleNode(value) {
    /**
     * The source spelling is kept, so 1.50 reads back as "1.50" rather than "1.5".
     */
    override fun asText(): String = text
}
