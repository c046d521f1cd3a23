/*
 * Outcome of reading one record header: a complete header, a signal to wait for more bytes, or a
 * rejection reason.
 */
package com.CalreZa.KLNEKit.SSL

// 解析结果
sealed class TLSRecordParseResult {
    data class Complete(val header: TLSRecordHeader) : TLSRecordParseResult()
    data object NeedMoreData : TLSRecordParseResult()
    data class Invalid(val reason: String) : TLSRecordParseResult()
    
    fun getHeaderOrNull(): TLSRecordHeader? {
        return if (this is Complete) header else null
    }
}
