package com.CalreZa.KLNEKit.AdapterSocket.Hysteria2

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.ByteArrayInputStream
import java.util.AbstractMap
import tech.kwik.qpack.Decoder
import tech.kwik.qpack.Encoder

/**
 * QPACK field sections for HTTP/3 over kwik's QPACK codec. Only the static table is used: the
 * peer is told the dynamic table has zero capacity, so a section that refers to the dynamic table
 * is invalid here.
 */
class KLQPACKEncoder {
    private val encoder = Encoder.newBuilder().build()
    private val decoder = Decoder.newBuilder().build()

    /** The field section for [headers], in their order, with its two-byte prefix. */
    fun encodeHeaders(headers: List<Pair<String, String>>): ByteArray {
        val section = encoder.compressHeaders(headers.map { (name, value) ->
            AbstractMap.SimpleImmutableEntry(name, value)
        })
        return section.array().copyOf(section.limit())
    }

    /**
     * The fields of the section received on [streamId]; a later field replaces an earlier one of
     * the same name. An empty map means the section could not be decoded.
     */
    fun decodeHeaders(block: ByteArray, streamId: Long): Map<String, String> = try {
        val fields = LinkedHashMap<String, String>()
        for (field in decoder.decodeStream(ByteArrayInputStream(block))) {
            fields[field.key] = field.value
        }
        fields
    } catch (exception: Exception) {
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "QPACK section on stream $streamId not decoded: $exception" }, level)
        }
        emptyMap()
    }
}
