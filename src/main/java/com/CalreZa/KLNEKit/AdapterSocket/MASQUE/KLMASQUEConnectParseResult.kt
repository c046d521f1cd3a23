/*
 * Holds the three outcomes of a parse: more input is needed, failure with an optional status code,
 * or success carrying the leftover bytes.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

sealed interface KLMASQUEConnectParseResult {
    data object Incomplete : KLMASQUEConnectParseResult
    data class Failure(val status: Int?) : KLMASQUEConnectParseResult
    data class Success(val remaining: ByteArray) : KLMASQUEConnectParseResult
}
