/*
 * Holds a decoded varint value and how many bytes its encoding used.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

data class KLMASQUEDecodedVarint(
    val value: Long,
    val consumed: Int,
)
