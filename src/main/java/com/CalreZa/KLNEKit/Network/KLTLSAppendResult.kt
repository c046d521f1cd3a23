package com.CalreZa.KLNEKit.Network

/**
 * Data class, so equality and copy cover both fields.
 */
data class KLTLSAppendResult(
    val firstApplicationDataOffset: Int,
    val state: KLTLSRecordState
)
