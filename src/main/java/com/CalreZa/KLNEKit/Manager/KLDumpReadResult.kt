/*
 * Outcomes of a dump read: the read bytes, or one of four non-data results, one of which carries
 * the thrown error.
 */
package com.CalreZa.KLNEKit.Manager

sealed class KLDumpReadResult {
    data class Data(val bytes: ByteArray) : KLDumpReadResult()
    data object NotFound : KLDumpReadResult()
    data object PayloadTooLarge : KLDumpReadResult()
    data class Failed(val error: Throwable) : KLDumpReadResult()
    data object Unavailable : KLDumpReadResult()
}
