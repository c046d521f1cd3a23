/*
 * Immutable pair of a line's text and its wireBytes count, compared by value.
 */
package com.CalreZa.KLNEKit.Network

internal data class HTTPLine(
    val value: String,
    val wireBytes: Int,
)
