/*
 * Reassembles records from a byte stream that arrives in arbitrary chunks. consume appends each
 * chunk to an internal buffer and then drains it. drain passes every complete length-prefixed
 * record to onRecord in order, and keeps only the unparsed tail for the next call.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Tailscale 官方协议: map stream 成帧器
 *
 * 每条记录以 4 字节小端序长度前缀开头，长度必须为正且不超过当前内存配置的 mapResponseBytes。
 */
class KLTailscaleMapFramer(
    private val onRecord: (ByteArray) -> Unit
) {
    private val buffer = ByteArrayOutputStream()
    private var bufferSize = 0

    @Throws(IOException::class)
    fun consume(bytes: ByteArray) {
        buffer.write(bytes)
        bufferSize += bytes.size
        drain()
    }

    private fun drain() {
        val data = buffer.toByteArray()
        var offset = 0

        // Example: 10 buffered bytes starting 05 00 00 00 give one 5-byte record and offset
        // becomes 9. The last byte then waits for more data.
        while (offset + 4 <= data.size) {
            // 4 字节长度前缀 (little-endian)
            val length = (data[offset].toInt() and 0xff) or
                     ((data[offset + 1].toInt() and 0xff) shl 8) or
                     ((data[offset + 2].toInt() and 0xff) shl 16) or
                     ((data[offset + 3].toInt() and 0xff) shl 24)
            // Zero fails here, as does a prefix with its top bit set, because it decodes to a
            // negative Int.
            check(length > 0 && length <= KLTailscaleMemoryLimits.current.mapResponseBytes) {
                "MapResponse record length out of range: $length"
            }

            if (offset + 4 + length > data.size) {
                // 数据不完整，等待更多数据
                break
            }

            val record = data.copyOfRange(offset + 4, offset + 4 + length)
            onRecord(record)
            offset += 4 + length
        }

        // 清空已处理的数据
        buffer.reset()
        if (offset < data.size) {
            buffer.write(data, offset, data.size - offset)
            bufferSize = data.size - offset
        } else {
            bufferSize = 0
        }
    }
}
