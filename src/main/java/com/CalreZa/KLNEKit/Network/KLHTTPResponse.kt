/*
 * Accumulates a server response in arrival order, parses its head once the blank-line delimiter
 * arrives, then counts the declared Content-Length down to decide when the body is complete. add
 * drives status, header and bytesAfterHeader; getCompleted gives a separate verdict from the
 * status code and Connection header for responses the countdown cannot settle.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.findFirst

/**
 * HTTP Response 收集状态和数据解析
 */
class KLHTTPResponse {
    var status: KLHTTPResponseStatus = KLHTTPResponseStatus.Unknown
    var header: KLHTTPHeader? = null
    var bytesAfterHeader: ByteArray = ByteArray(0)
        private set
    var headDataEnd: Boolean = false
    var headShown: Boolean = false

    private var restData: ByteArray = ByteArray(0)
    /**
     * Body bytes still expected; stays -1 when there is no Content-Length or the head is invalid,
     * and then add never marks the response Completed.
     */
    private var restLength: Int = -1

    fun add(bytes: ByteArray?) {
        if (bytes == null || bytes.isEmpty()) return

        if (!headDataEnd) {
            status = KLHTTPResponseStatus.Ongoing
            restData = restData + bytes

            val headerEndIndex = restData.findFirst(KLNetworkUtils.HTTPDataDoubleCRLF)
            if (headerEndIndex != null) {
                // The head keeps the four delimiter bytes; whatever follows them in the buffer is
                // the start of the body.
                val headerBytes = restData.copyOfRange(0, headerEndIndex + 4)
                header = KLHTTPHeader(headerBytes, true)
                if (header?.isValid != true) {
                    status = KLHTTPResponseStatus.AutoClose
                    headDataEnd = true
                    return
                }
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "ORIGINAL HEADER: ${String(headerBytes, Charsets.UTF_8)}" }, level)
                }
                headDataEnd = true
                bytesAfterHeader = restData.copyOfRange(headerEndIndex + 4, restData.size)
                // Example: Content-Length 100 with 40 body bytes already buffered leaves 60; a
                // later add of 60 bytes reaches 0, while one of 70 overshoots to -10 and never
                // completes.
                header?.getContentLength()?.let { contentLen ->
                    restLength = contentLen.toInt() - bytesAfterHeader.size
                }
            }
        } else if (restLength > 0) {
            restLength -= bytes.size
        }

        if (restLength == 0) {
            status = KLHTTPResponseStatus.Completed
        }
    }

    fun getCompleted(): KLHTTPResponseStatus {
        val h = header ?: return KLHTTPResponseStatus.Unknown
        return when {
            h.code == 204 -> KLHTTPResponseStatus.Completed
            h.code == 304 -> KLHTTPResponseStatus.Completed
            h.getConnection() == HTTPConnection.Close -> KLHTTPResponseStatus.AutoClose
            else -> KLHTTPResponseStatus.Unknown
        }
    }
}
