/*
 * Splits a client's byte stream into successive request heads and bodies: input consumes one chunk
 * per call according to nextAction, and setNextAction then picks the next step from the remaining
 * Content-Length. A later head for a different host stops the scan.
 */
package com.CalreZa.KLNEKit.Network

import kotlin.math.min

/**
 * HTTP 流解析器：按请求顺序在 TCP 字节流里识别 header 与 body 边界。
 *
 * 状态机式解析：每次调用 input 之后由 setNextAction 更新下一步动作。
 */
class KLHTTPStreamScanner {

    var currentHeader: KLHTTPHeader? = null
    var isConnect: Boolean = false
    var remainContentLength: Int = -1
    var readCount: Int = -1
    var nextAction: KLHTTPStreamScannerReadAction = KLHTTPStreamScannerReadAction.ReadHeader

    /**
     * fromHeader separates a zero-length head (WithNoContent) from a just-finished body
     * (ReadHeader for the next request).
     */
    private fun setNextAction(fromHeader: Boolean) {
        if (remainContentLength == 0 && !fromHeader) {
            nextAction = KLHTTPStreamScannerReadAction.ReadHeader
        } else if (remainContentLength == 0 && fromHeader) {
            nextAction = KLHTTPStreamScannerReadAction.WithNoContent
        } else if (remainContentLength < 0) {
            nextAction = KLHTTPStreamScannerReadAction.ReadContent
            readCount = -1
        } else {
            nextAction = KLHTTPStreamScannerReadAction.ReadContent
            // Example: Content-Length 25000 suggests reads of 10240, 10240 and 4520, after which
            // the count is 0 and the next head is read.
            readCount = min(remainContentLength, 10240)
        }
    }

    /** 对一段输入字节流，解析并返回 (类型, 内容) 对。 */
    fun input(data: ByteArray): Pair<KLHTTPStreamScannerReturnType, Any>? {
        when (nextAction) {
            KLHTTPStreamScannerReadAction.ReadHeader -> {
                val header = KLHTTPHeader(data, false)
                if (currentHeader != null) {
                    if (header.host != currentHeader!!.host) {
                        nextAction = KLHTTPStreamScannerReadAction.Stop
                        return null
                    }
                }
                if (currentHeader == null) {
                    isConnect = header.isConnect
                    if (!isConnect) {
                        // For a CONNECT head the length is left as is, -1 at start or after a
                        // reset, so tunnel data is read as open-ended content.
                        remainContentLength = header.getContentLength()?.toInt() ?: -1
                    }
                } else {
                    remainContentLength = header.getContentLength()?.toInt() ?: -1
                }
                currentHeader = header
                setNextAction(true)
                return Pair(KLHTTPStreamScannerReturnType.Header, header)
            }
            KLHTTPStreamScannerReadAction.ReadContent -> {
                remainContentLength -= data.size
                // A non-CONNECT body with unknown length starts at -1, so its first chunk drives
                // the count negative and stops the scan; CONNECT data stays in ReadContent.
                if (!isConnect && remainContentLength < 0) {
                    nextAction = KLHTTPStreamScannerReadAction.Stop
                } else {
                    setNextAction(false)
                }
                return Pair(KLHTTPStreamScannerReturnType.Content, data)
            }
            else -> return null
        }
    }

    /** 重置状态以处理下一个请求 */
    fun resetForNextRequest() {
        // Within this class only this reset leaves WithNoContent or Stop, since input returns null
        // in both.
        currentHeader = null
        isConnect = false
        remainContentLength = -1
        readCount = -1
        nextAction = KLHTTPStreamScannerReadAction.ReadHeader
    }
}
