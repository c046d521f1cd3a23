/*
 * Outcome of inspecting buffered bytes: application data with its record length, more bytes
 * needed, or another record type.
 */
package com.CalreZa.KLNEKit.Network

sealed class KLTLSCheckResult {
    data class ApplicationData(val recordLength: Int) : KLTLSCheckResult()
    data object NeedMoreData : KLTLSCheckResult()
    data object NotApplicationData : KLTLSCheckResult()
}
