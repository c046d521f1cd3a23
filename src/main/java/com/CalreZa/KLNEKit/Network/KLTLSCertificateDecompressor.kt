/*
 * Decompresses a certificate body with zlib or Brotli and accepts the result only when its length
 * is exactly the announced one. decompress rejects empty input and lengths outside 1 to 256 KiB
 * before it picks a decoder. Algorithm 3, and any other value besides 1 and 2, yields null.
 * Decoder failures also yield null instead of throwing.
 */
package com.CalreZa.KLNEKit.Network

import org.brotli.dec.BrotliInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

object KLTLSCertificateDecompressor {
    const val ZLIB = 1
    const val BROTLI = 2
    const val ZSTD = 3
    const val MAXIMUM_UNCOMPRESSED_CERTIFICATE_LENGTH = 256 * 1024

    fun canDecompress(algorithm: Int): Boolean = algorithm == ZLIB || algorithm == BROTLI

    fun decompress(compressed: ByteArray, algorithm: Int, uncompressedLength: Int): ByteArray? {
        if (compressed.isEmpty() ||
            uncompressedLength <= 0 ||
            uncompressedLength > MAXIMUM_UNCOMPRESSED_CERTIFICATE_LENGTH
        ) return null

        return when (algorithm) {
            ZLIB -> inflateZlib(compressed, uncompressedLength)
            BROTLI -> decodeBrotli(compressed, uncompressedLength)
            else -> null
        }
    }

    private fun inflateZlib(compressed: ByteArray, uncompressedLength: Int): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(compressed)
            // The extra byte exposes output that is too long: an announced length of 100 with 150
            // real bytes stops at 101 written, which fails the length check.
            val output = ByteArray(uncompressedLength + 1)
            var written = 0

            while (!inflater.finished() && written < output.size) {
                val produced = inflater.inflate(output, written, output.size - written)
                if (produced == 0) break
                written += produced
            }

            // Also rejects streams that stopped before their end and input with bytes left over
            // after the zlib stream.
            if (!inflater.finished() || written != uncompressedLength || inflater.remaining != 0) {
                null
            } else {
                output.copyOf(uncompressedLength)
            }
        } catch (_: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }

    private fun decodeBrotli(compressed: ByteArray, uncompressedLength: Int): ByteArray? {
        return try {
            BrotliInputStream(ByteArrayInputStream(compressed)).use { input ->
                val output = ByteArray(uncompressedLength + 1)
                var written = 0
                while (written < output.size) {
                    val read = input.read(output, written, output.size - written)
                    if (read < 0) break
                    written += read
                }
                if (written != uncompressedLength) null else output.copyOf(uncompressedLength)
            }
        } catch (_: IOException) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }
}
