/*
 * Decides whether a probe reply meets an expected HTTP status setting. A null range list accepts
 * any reply. of builds one from the setting text, and an empty value, "*" or unparseable text all
 * give that accept-any form. appendReply gathers each probe's bytes, keyed by object identity,
 * until the status line ends, then checks that line with isSatisfiedByReply.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLURLSession
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.IdentityHashMap

class KLGroupProbeExpectation private constructor(
    private val ranges: List<IntRange>?,
) {
    companion object {
        const val MAX_STATUS_LINE_BYTES = 16 * 1024

        /**
         * URL.port is -1 when absent, which gives 443 for https and 80 otherwise. An explicit port
         * outside 1..65535 becomes 0.
         */
        fun portForProbeURL(url: URL): Int {
            val explicit = url.port
            if (explicit != -1) {
                return explicit.takeIf { it in 1..0xFFFF } ?: 0
            }
            return if (url.protocol.equals("https", ignoreCase = true)) 443 else 80
        }

        fun hostHeaderForProbeURL(url: URL): String = KLURLSession.hostHeaderForURL(url).orEmpty()

        fun of(expected: String?, groupKind: String): KLGroupProbeExpectation {
            val trimmed = (expected ?: "").trim()
            if (trimmed.isEmpty() || trimmed == "*") {
                return KLGroupProbeExpectation(ranges = null)
            }
            val ranges = KLURLTestAdapterFactory.parseExpectedStatus(trimmed)
            // Unparseable text still yields ranges of null, so it accepts anything after logging a
            // warning when warnings are enabled.
            if (ranges == null) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "$groupKind expected-status=$trimmed is not a status code, range or list; any reply will be accepted" },
                        level,
                    )
                }
            }
            return KLGroupProbeExpectation(ranges)
        }
    }

    private val replyLock = Any()
    private val replyBuffers = IdentityHashMap<Any, ByteArrayOutputStream>()

    // Buffers each probe's reply until the status line ends or the size cap is reached.
    fun appendReply(data: ByteArray, probe: Any): Boolean? {
        if (data.isEmpty()) return null
        if (ranges == null) return true

        synchronized(replyLock) {
            val buffer = replyBuffers.getOrPut(probe) { ByteArrayOutputStream() }
            val room = MAX_STATUS_LINE_BYTES - buffer.size()
            // Bytes past the cap are dropped. If the cap fills with no CRLF, the result is false.
            buffer.write(data, 0, minOf(room, data.size))
            val accumulated = buffer.toByteArray()
            val lineEnd = accumulated.indexOfCRLF()
            if (lineEnd < 0 && accumulated.size < MAX_STATUS_LINE_BYTES) return null
            replyBuffers.remove(probe)
            return lineEnd >= 0 && isSatisfiedByReply(accumulated.sliceArray(0 until lineEnd))
        }
    }

    private fun ByteArray.indexOfCRLF(): Int {
        var i = 0
        while (i < size - 1) {
            if (this[i] == '\r'.code.toByte() && this[i + 1] == '\n'.code.toByte()) return i
            i++
        }
        return -1
    }

    /**
     * Needs "HTTP/…", then a single space and exactly three digits. Example: "HTTP/1.1 204 No
     * Content" matches 200..299. A double space leaves an empty status field and fails, and "000"
     * fails the positive check.
     */
    fun isSatisfiedByReply(responseLine: ByteArray?): Boolean {
        val ranges = ranges ?: return true
        if (responseLine == null || responseLine.isEmpty()) return false

        val text = String(responseLine, Charsets.US_ASCII).substringBefore("\r\n")
        val fields = text.split(" ")
        if (fields.size < 2 || !fields[0].startsWith("HTTP/")) return false
        val statusField = fields[1]
        if (statusField.length != 3 || !statusField.all { it in '0'..'9' }) return false

        val status = statusField.toInt()
        if (status <= 0) return false
        return ranges.any { status in it }
    }

    /**
     * Drops partial buffers for all probes.
     */
    fun resetReplies() {
        synchronized(replyLock) { replyBuffers.clear() }
    }
}
