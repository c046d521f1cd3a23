package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.io.Reader
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CoderResult
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.max
import kotlin.math.min

/**
 * Coordinates rule-set lifecycle and local domain-set storage.
 */
class KLRuleSetManager private constructor() {
    internal data class ProviderConversion(
        val lines: List<String> = emptyList(),
        val warnings: List<String> = emptyList(),
        val errors: List<String> = emptyList(),
        val error: String? = null,
        val stagedFile: File? = null,
        val succinct: Boolean = false,
        val converted: Boolean = false
    )

    internal class DownloadedPayload internal constructor(
        val file: File,
        val exceededCeiling: Boolean
    )

    companion object {
        private val downloadPool: ExecutorService by lazy {
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(4, 16))
        }

        private val retryScheduler: ScheduledExecutorService by lazy {
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(4, 16))
        }

        private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

        /** Test-only override of the payload ceiling; negative means unset. */
        @Volatile
        private var providerPayloadCeilingOverride: Long = -1L

        /** Test-only override of the 10 s retry floor; negative means unset. */
        @Volatile
        private var retryFloorOverrideSeconds: Double = -1.0

        private fun downloadRuleFile(url: String, destination: File) {
            val temporary = downloadRuleSetFile(url)
            try {
                // After a successful move the temporary file is gone and the delete does nothing;
                // if the move fails, the delete removes the download.
                Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            } finally {
                temporary.delete()
            }
        }

        @Throws(IOException::class, InterruptedException::class)
        private fun downloadRuleSetFile(url: String): File {
            val path = KLUtils.downloadContentFile(url) ?: throw IOException("download failed")
            return File(path)
        }

        private fun fileHasNestedRuleSetReference(file: File): Boolean {
            return runCatching {
                file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    containsNestedRuleSetReference(lines.asIterable())
                }
            }.getOrDefault(false)
        }

        /**
         * "RULE-SET," is nine characters, so shorter lines cannot match. The first-character check
         * skips trimming and uppercasing for most lines while still letting space- or tab-indented
         * lines through.
         */
        internal fun containsNestedRuleSetReference(lines: Iterable<String>): Boolean =
            lines.any { line ->
                line.length >= 9 &&
                    (
                        line[0] == 'R' || line[0] == 'r' ||
                            line[0] == 'D' || line[0] == 'd' ||
                            line[0] == ' ' || line[0] == '\t'
                        ) &&
                    line.trim().uppercase(Locale.ROOT).let {
                        it.startsWith("RULE-SET,") ||
                            it.startsWith("DOMAIN-SET,")
                    }
            }

        /**
         * Blank lines and lines starting with '#' or "//" do not count. A read or decode failure
         * yields false.
         */
        private fun fileHasRuleLine(file: File): Boolean {
            return runCatching {
                file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.any { line: String ->
                        line.isNotBlank() && line.trim().let {
                            !it.startsWith('#') && !it.startsWith("//")
                        }
                    }
                }
            }.getOrDefault(false)
        }

        private fun providerPayloadReader(file: File): Reader {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            // The decoder reports bad UTF-8, so reading this payload throws on malformed bytes
            // instead of substituting characters.
            val reader = BufferedReader(InputStreamReader(file.inputStream().buffered(65_536), decoder), 65_536)
            // Skip a leading byte order mark.
            reader.mark(1)
            if (reader.read() != '\uFEFF'.code) reader.reset()
            return reader
        }

        @Throws(CharacterCodingException::class)
        internal fun decodeProviderPayload(bytes: ByteArray): String =
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()

        @Throws(IOException::class)
        internal fun stageProviderPayload(input: InputStream, destination: File, maximum: Long) {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            // 65,544 leaves room for a full 65,536-byte chunk plus the few bytes of an incomplete
            // UTF-8 sequence carried over from the previous chunk.
            val pending = ByteBuffer.allocate(65_544)
            val decoded = CharBuffer.allocate(65_544)
            val buffer = ByteArray(65_536)
            val input = PushbackInputStream(input, UTF8_BOM.size)

            // Strip only an exact leading UTF-8 BOM; any other prefix is pushed back untouched.
            var count = 0
            // A single read may return fewer than three bytes, so keep reading until the BOM
            // length is reached or the stream ends.
            while (count < UTF8_BOM.size) {
                val read = input.read(buffer, count, UTF8_BOM.size - count)
                if (read < 0) break
                count += read
            }
            val hasBom = count == UTF8_BOM.size && (0 until count).all { buffer[it] == UTF8_BOM[it] }
            // Pushback capacity equals the BOM length, so any prefix of up to three bytes can be
            // returned to the stream.
            if (!hasBom) input.unread(buffer, 0, count)
            var written = if (hasBom) count.toLong() else 0L

            destination.outputStream().buffered(65_536).use { output ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    written += read.toLong()
                    // Bytes already counted include a stripped BOM, so the ceiling applies to the
                    // raw download size. A maximum of zero or less disables the check.
                    if (maximum > 0L && written > maximum) {
                        throw KLRuleProviderPayloadTooLargeException(maximum)
                    }
                    output.write(buffer, 0, read)
                    // Validate UTF-8 while streaming; an incomplete trailing sequence stays pending.
                    pending.put(buffer, 0, read)
                    pending.flip()
                    var result: CoderResult
                    // The decoded characters are discarded; the loop only validates, clearing the
                    // char buffer whenever it fills so a large chunk never stalls on overflow.
                    do {
                        decoded.clear()
                        result = decoder.decode(pending, decoded, false)
                        if (result.isError) result.throwException()
                    } while (result.isOverflow)
                    pending.compact()
                }
                pending.flip()
                decoded.clear()
                // With endOfInput true, a multi-byte sequence cut off at end of file is reported
                // as malformed instead of being left pending.
                val result = decoder.decode(pending, decoded, true)
                if (result.isError) result.throwException()
                val flushed = decoder.flush(decoded)
                if (flushed.isError) flushed.throwException()
            }
        }

        internal fun setRuleProviderMaximumPayloadSizeForTesting(value: Long) {
            providerPayloadCeilingOverride = value
        }

        internal fun ruleProviderMaximumPayloadSize(): Long =
            providerPayloadCeilingOverride.takeIf { it >= 0L } ?: 268_435_456L

        internal fun localDomainSetSourceExists(path: String): Boolean =
            File(path).isFile ||
                (KLSuccinctDomainIndex.isIndexPath(path) &&
                    File(path.dropLast(5)).isFile)

        /** Path of the source-info file kept beside a rule-set file. */
        private fun sourceInfoPath(setPath: String): String = "$setPath.source"

        /**
         * Doubles from 30 s per attempt, capped at 3,600 s. For example, attempt 3 gives 120 s,
         * and attempt 8 or more gives 30 × 128 = 3,840 s, capped to 3,600. A positive refresh
         * interval lowers the cap, and the result is never below the floor (10 s by default).
         */
        internal fun ruleSetRefreshRetryDelaySeconds(attempt: Int, refreshInterval: Long): Double {
            val exponent = if (attempt > 1) min(attempt - 1, 7) else 0
            val base = min(30.0 * (1 shl exponent), 3_600.0)
            val bounded = if (refreshInterval > 0L) min(base, refreshInterval.toDouble()) else base
            return max(bounded, retryFloorOverrideSeconds.takeIf { it >= 0.0 } ?: 10.0)
        }

        internal fun setRuleSetRefreshRetryFloorForTesting(value: Double) {
            retryFloorOverrideSeconds = value
        }

        internal fun resolvedLocalDomainSetPath(
            raw: String,
            baseDirectory: String? = null
        ): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            val fileURI = trimmed.lowercase(Locale.ROOT).startsWith("file://")
            var resolved = if (fileURI) {
                runCatching {
                    URLDecoder.decode(
                        trimmed.substring("file://".length).replace("+", "%2B"),
                        "UTF-8"
                    )
                }.getOrDefault(trimmed.substring("file://".length))
            } else {
                trimmed
            }
            // Only a bare "~" or "~/..." is expanded; other tilde forms stay as relative paths.
            if (resolved == "~" || resolved.startsWith("~/")) {
                val home = System.getProperty("user.home").orEmpty()
                if (home.isEmpty()) return null
                resolved = home + resolved.substring(1)
            }
            // Absolute paths are returned without normalizing. A relative path with no base
            // directory cannot be resolved and yields null.
            return when {
                File(resolved).isAbsolute -> resolved
                !baseDirectory.isNullOrEmpty() ->
                    File(baseDirectory, resolved).toPath().normalize().toString()
                else -> null
            }
        }

        internal fun providerFormatCanStream(format: String?): Boolean =
            when (format?.lowercase(Locale.ROOT)) {
                "native", "surge" -> true
                else -> false
            }

        internal fun isAndroidRuntime(): Boolean {
            val runtime = System.getProperty("java.runtime.name").orEmpty()
                .lowercase(Locale.ROOT)
            val vm = System.getProperty("java.vm.name").orEmpty()
                .lowercase(Locale.ROOT)
            // These are substring matches, so any VM name containing "art" counts.
            return "android" in runtime || "dalvik" in vm || "art" in vm
        }
    }
}
