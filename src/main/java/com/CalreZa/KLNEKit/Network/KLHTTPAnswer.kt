/*
 * Rewrites raw HTTP response bytes before they go back to the client. Both rewriting functions
 * find the header block by the first blank-line separator from KLNetworkUtils, decode it as UTF-8
 * and split it into CRLF lines. When no separator is found, they return the input untouched.
 * closingConnection makes the connection end after this response. forRequest drops or trims a body
 * that the request method or status code rules out, and it relies on hasBody and carriesLength for
 * that decision.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.findFirst

object KLHTTPAnswer {

    // 去掉原有的 Connection / Keep-Alive 头，改为在本次响应后关闭连接
    fun closingConnection(answer: ByteArray): ByteArray {
        val headerSeparator = KLNetworkUtils.HTTPDataDoubleCRLF
        val headerEndIndex = answer.findFirst(headerSeparator) ?: return answer
        val headerText = String(answer, 0, headerEndIndex, Charsets.UTF_8)
        val headerLines = headerText.split("\r\n")
        val rewrittenHeader = mutableListOf(headerLines.first())
        for (line in headerLines.drop(1)) {
            val colonIndex = line.indexOf(':')
            // A line with no colon is compared whole, so a bare Connection line is dropped as
            // well.
            val name = (if (colonIndex < 0) line else line.substring(0, colonIndex)).trim().lowercase()
            if (name == "connection" || name == "keep-alive") {
                continue
            }
            rewrittenHeader += line
        }
        rewrittenHeader += "Connection: close"
        rewrittenHeader += "Keep-Alive: max=1"
        val headerBytes = (rewrittenHeader.joinToString("\r\n") + "\r\n\r\n").toByteArray(Charsets.UTF_8)
        // The bytes after the separator are appended unchanged, so only the header text is
        // re-encoded.
        return headerBytes + answer.copyOfRange(headerEndIndex + headerSeparator.size, answer.size)
    }

    // 对不应带 body 的响应：HEAD 只保留头部；1xx / 204 / 205 / 304 还要去掉长度相关的头部
    fun forRequest(answer: ByteArray, method: String?): ByteArray {
        val headerSeparator = KLNetworkUtils.HTTPDataDoubleCRLF
        val headerEndIndex = answer.findFirst(headerSeparator) ?: return answer
        val headerText = String(answer, 0, headerEndIndex, Charsets.UTF_8)
        val headerLines = headerText.split("\r\n")
        val statusLine = headerLines.first()
        val statusParts = statusLine.split(' ')
        if (statusParts.size < 2 || !statusParts[0].startsWith("HTTP/")) {
            return answer
        }
        val statusCode = statusParts[1].toIntOrNull() ?: return answer
        if (hasBody(statusCode, method)) {
            return answer
        }
        val bodyOffset = headerEndIndex + headerSeparator.size
        // Reaching here means no body is allowed. A status that still carries length can only be a
        // HEAD reply, so its headers stay and only the body is cut.
        if (carriesLength(statusCode)) {
            return answer.copyOfRange(0, bodyOffset)
        }
        val cleanedLines = headerLines.drop(1).filter { line ->
            val name = line.substringBefore(':').trim().lowercase()
            name != "content-length" && name != "transfer-encoding"
        }
        val rewrittenHeader = (listOf(statusLine) + cleanedLines).joinToString("\r\n")
        return (rewrittenHeader + "\r\n\r\n").toByteArray(Charsets.UTF_8)
    }

    fun hasBody(statusCode: Int?, method: String?): Boolean {
        // An unknown status counts as having a body.
        statusCode ?: return true
        if (method.equals("HEAD", ignoreCase = true)) {
            return false
        }
        return carriesLength(statusCode)
    }

    // 1xx、204、205、304 响应不携带消息体
    fun carriesLength(statusCode: Int): Boolean =
        statusCode !in 100..199 && statusCode != 204 && statusCode != 205 && statusCode != 304
}
