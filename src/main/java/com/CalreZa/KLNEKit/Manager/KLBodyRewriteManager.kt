/*
 * Keeps an ordered, lock-guarded list of body rewrite rules and applies the first matching one to
 * an HTTP request or response body. Lookups pass a run-enabled flag and a verification check, then
 * scan a snapshot of the list. Applying a rule checks the declared size, strips chunked framing,
 * decompresses gzip or deflate, confirms the bytes are valid UTF-8, hands them to the rule,
 * recompresses them in the original coding and rewrites Content-Length. The rule list and id
 * counter are shared state changed only under the lock, while maxSize is a plain field read
 * without it.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewriteType
import com.CalreZa.KLNEKit.Network.HTTPContentCoding
import com.CalreZa.KLNEKit.Network.HTTPTransferCoding
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPMatchURL
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.Inflater

object KLBodyRewriteManager {

    /**
     * Byte cap of 131072 (128 × 1024) used against the declared Content-Length and as the
     * decompressed-output limit when throttling is on.
     */
    var maxSize: Int = 131072

    /**
     * Guards both rules and nextId, so an id is handed out and its rule is appended as one step.
     */
    private val lock = Any()
    private val rules = mutableListOf<KLBodyRewrite>()
    /**
     * Goes back to 1 only in cleanAll, which also empties the list, so reused numbers never meet
     * the old rules that held them.
     */
    private var nextId = 1

    /**
     * Clears all active body rewrite rules and resets the identifier counter.
     */
    fun cleanAll() {
        synchronized(lock) {
            rules.clear()
            nextId = 1
        }
    }

    /**
     * Returns a snapshot of all active body rewrite rules.
     */
    fun currentBodyRewrites(): List<KLBodyRewrite> {
        synchronized(lock) {
            // Returns a copy, so callers can scan it without holding the lock while other threads
            // add or remove rules.
            return rules.toList()
        }
    }

    /**
     * Registers a new body rewrite rule and assigns it the next identifier.
     *
     * @return The registered body rewrite, or null when the input is null.
     */
    fun addBodyRewrite(rewrite: KLBodyRewrite?): KLBodyRewrite? {
        // A null input returns before the lock is taken, so it uses up no id.
        rewrite ?: return null

        synchronized(lock) {
            // The first rule added gets id 1 and the next gets 2; both steps run under the lock,
            // so concurrent adds never share a number.
            rewrite.id = nextId
            nextId += 1
            rules += rewrite
        }

        return rewrite
    }

    /**
     * Returns the configured number of active body rewrite rules.
     */
    fun rewriteCount(): Int = synchronized(lock) { rules.size }

    /**
     * Removes a body rewrite rule by identifier.
     *
     * @return True if a matching rule was removed.
     */
    fun removeBodyRewriteById(id: Int): Boolean {
        synchronized(lock) {
            // Returns false when no rule has that id.
            return rules.removeAll { it.id == id }
        }
    }

    /**
     * Cross-checks the verification material against locally derived seeds.
     * Rule lookups only proceed while this holds.
     */
    private fun verifyStateMatches(): Boolean {
        // Builds three seeds: the identity hash rotated left 13 bits,
        // StringHelper.rotatedThreadId(29), and a fixed number rotated left 43 bits. Each seed is
        // xored with its own constant to make a key, and the three keys are passed to
        // KLVerifyState.material.
        val hashSeed = java.lang.Long.rotateLeft(System.identityHashCode(this).toLong(), 13)
        val hashKey = hashSeed xor 0x9E3779B97F4A7C15uL.toLong()
        val factorySeed = StringHelper.rotatedThreadId(29)
        val factoryKey = factorySeed xor 0x243F6A8885A308D3L
        val constantSeed = java.lang.Long.rotateLeft(1263288914L, 43)
        val constantKey = constantSeed xor 0xC90FDAA4C60DE2B6uL.toLong()
        val material = KLVerifyState.material(hashKey, factoryKey, constantKey)
        // At least four values are read below, so a shorter result fails the check.
        if (material.size < 4) {
            return false
        }
        // Each of the first three material values is xored with a value recomputed from the
        // matching seed by a rotate and two xors.
        val first = material[0] xor (java.lang.Long.rotateLeft(hashSeed xor 0xBA081331FAE974C6uL.toLong(), 7) xor
                0xC90FDAA4C60DE2B6uL.toLong())
        val second = material[1] xor (java.lang.Long.rotateLeft(factorySeed xor 0xED30B02C43AEEA65uL.toLong(), 23) xor
                0x9E3779B97F4A7C15uL.toLong())
        val third = material[2] xor (java.lang.Long.rotateLeft(constantSeed xor 0x5738A31DB9479EA3L, 41) xor
                0x243F6A8885A308D3L)
        val combined = first xor second
        // Fails when the first two results combine to exactly this constant.
        if ((combined xor 0x9E3779B97F4A7C15uL.toLong()) == 0L) {
            return false
        }
        // Passes only when the rotated combination equals the third result and the rotated digest
        // differs from the fourth material value.
        val check = java.lang.Long.rotateLeft(combined xor 0xBA081331FAE974C6uL.toLong(), 17) xor
                0xC90FDAA4C60DE2B6uL.toLong()
        val digest = java.lang.Long.rotateLeft(first xor hashKey, 5) xor
                java.lang.Long.rotateLeft(second xor factoryKey, 19) xor
                java.lang.Long.rotateLeft(third xor constantKey, 37)
        return check == third && (digest xor material[3]) != 0L
    }

    /**
     * Finds a request body rewrite rule matching the request's effective URLs.
     *
     * @return The matching rewrite rule, or null for no match.
     */
    fun getRequestBodyRewriteFor(header: KLHTTPHeader): KLBodyRewrite? {
        // The cheap flag is tested before the verification, and the list overload repeats both
        // tests, so each header lookup runs the verification twice.
        if (!KLRunManager.rewriteEnabled) {
            return null
        }
        if (!verifyStateMatches()) {
            return null
        }

        // KLHTTPMatchURL.matchURLs turns the header into the candidate URL strings that rules are
        // matched against.
        return getRequestBodyRewriteFor(KLHTTPMatchURL.matchURLs(header))
    }

    /**
     * Finds a request body rewrite rule matching any of the provided URLs.
     *
     * @return The matching request body rewrite rule, or null for no match.
     */
    fun getRequestBodyRewriteFor(urls: List<String>): KLBodyRewrite? {
        if (!KLRunManager.rewriteEnabled) {
            return null
        }
        if (!verifyStateMatches()) {
            return null
        }

        // Rules are tried in the order they were added, and the first request-type rule that
        // accepts any candidate URL wins.
        return currentBodyRewrites().firstOrNull { rewrite ->
            (rewrite.type == KLBodyRewriteType.REQUEST ||
                    rewrite.type == KLBodyRewriteType.JSONPATH_REQUEST ||
                    rewrite.type == KLBodyRewriteType.JQ_REQUEST) &&
                    urls.any { rewrite.canHandleURLString(it) }
        }
    }

    /**
     * Finds a response body rewrite rule matching the response's effective URLs.
     *
     * @return The matching rewrite rule, or null for no match.
     */
    fun getResponseBodyRewriteFor(header: KLHTTPHeader): KLBodyRewrite? {
        if (!KLRunManager.rewriteEnabled) {
            return null
        }
        if (!verifyStateMatches()) {
            return null
        }

        return getResponseBodyRewriteFor(KLHTTPMatchURL.matchURLs(header))
    }

    /**
     * Finds a response body rewrite rule matching any of the provided URLs.
     *
     * @return The matching response body rewrite rule, or null for no match.
     */
    fun getResponseBodyRewriteFor(urls: List<String>): KLBodyRewrite? {
        if (!KLRunManager.rewriteEnabled) {
            return null
        }
        if (!verifyStateMatches()) {
            return null
        }

        // Same first-match scan as the request lookup, restricted to the three response types.
        return currentBodyRewrites().firstOrNull { rewrite ->
            (rewrite.type == KLBodyRewriteType.RESPONSE ||
                    rewrite.type == KLBodyRewriteType.JSONPATH_RESPONSE ||
                    rewrite.type == KLBodyRewriteType.JQ_RESPONSE) &&
                    urls.any { rewrite.canHandleURLString(it) }
        }
    }

    /**
     * Logs a warning when the warning level and a log section are enabled.
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun logWarning(noinline message: () -> String) {
        // The message lambda is called only after both tests pass, so no log text is built while
        // warnings or all sections are off.
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    /**
     * Applies a specific body rewrite rule to a body and updates the header.
     *
     * @param rewrite The body rewrite rule to apply.
     * @param data The original message body.
     * @param header The HTTP header associated with the body.
     * @param record The proxy socket record associated with the exchange.
     * @param shouldThrottle Size limit. Set to true when to apply size limitation.
     * @return The rewritten body, or null when the original should be used.
     */
    fun applyBodyRewrite(
        rewrite: KLBodyRewrite,
        data: ByteArray,
        header: KLHTTPHeader,
        record: KLProxySocketRecord? = null,
        shouldThrottle: Boolean = true
    ): ByteArray? {
        // When the declared length is null, for example on a chunked body, this cap is skipped. A
        // declared length of 200000 exceeds 131072 and returns null.
        val values = header.contentLength
        if (shouldThrottle && (values != null) && (values > maxSize)) {
            // body too large to rewrite
            logWarning { "BodyRewrite skipped: content length exceeds max size" }
            return null
        }
        // With an empty body and a length of null or 0, the headers are normalised to zero length
        // and the same empty array is returned. With a declared length of 10, null is returned.
        if (data.size == 0) {
            // an empty body is only consistent with no positive declared length
            if (values?.takeIf { it > 0 } == null) {
                if (header.transferCoding == HTTPTransferCoding.Chunked) {
                    header.removeHeader("Transfer-Encoding")
                    header.removeHeader("Trailer")
                }
                header.contentLength = 0
                return data
            }
            logWarning { "BodyRewrite skipped: empty body before declared content length" }
            return null
        }

        // Only identity, gzip and deflate bodies are decoded; any other coding falls through to
        // the unsupported warning.
        val contentEncoding = header.contentCoding
        val isChunked = (header.transferCoding == HTTPTransferCoding.Chunked)
        if (
            (contentEncoding == HTTPContentCoding.Empty) ||
            (contentEncoding == HTTPContentCoding.GZIP) ||
            (contentEncoding == HTTPContentCoding.Deflate)
        ) {
            var rawData: ByteArray?
            if (isChunked) {
                // The content coding applies to the payload after dechunking, so framing must be
                // removed before decompression.
                rawData = decodeChunkedBody(data)
                if (rawData == null) {
                    logWarning { "BodyRewrite failed: invalid chunked body" }
                    return null
                }
            } else {
                rawData = data
            }

            // Without throttling, decompression is capped only at Int.MAX_VALUE.
            val outputLimit = if (shouldThrottle) maxSize else Int.MAX_VALUE
            var didDeflateRaw: Boolean = false
            if (contentEncoding == HTTPContentCoding.GZIP) {
                rawData = gunzip(rawData, outputLimit)
                if (rawData == null) {
                    logWarning { "BodyRewrite failed: gzip decode error" }
                    return null
                }
            } else if (contentEncoding == HTTPContentCoding.Deflate) {
                // try zlib-wrapped data first, then raw deflate
                val wrappedData = inflate(rawData, false, outputLimit)
                // didDeflateRaw records which format decoded, so the body is re-encoded in the
                // same wrapping it arrived in.
                if (wrappedData != null) {
                    rawData = wrappedData
                } else {
                    val inflatedData = inflate(rawData, true, outputLimit)
                    if (inflatedData == null) {
                        logWarning { "BodyRewrite failed: deflate decode error" }
                        return null
                    }
                    rawData = inflatedData
                    didDeflateRaw = true
                }
            }

            // A fresh decoder throws on malformed input, so a non-UTF-8 body becomes null here.
            // The decoded string serves only as this check; the rule receives the raw bytes.
            val dataString = runCatching {
                Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(rawData)).toString()
            }.getOrNull()
            if (dataString == null) {
                logWarning { "BodyRewrite skipped: body is not UTF-8 text" }
            } else {
                // A null result from the rule means nothing is rewritten, and the method falls
                // through to return null.
                val result = rewrite.applyToData(rawData)
                if (result != null) {
                    // The comparison is made before recompression, because recompressed unchanged
                    // text need not match the original compressed bytes.
                    val isUnchanged = result.contentEquals(rawData)
                    var finalResult: ByteArray? = result
                    if (contentEncoding == HTTPContentCoding.GZIP) {
                        finalResult = gzip(result)
                        if (finalResult == null) {
                            logWarning { "BodyRewrite failed: gzip encode error" }
                            return null
                        }
                    } else if (contentEncoding == HTTPContentCoding.Deflate) {
                        finalResult = deflate(result, didDeflateRaw)
                        if (finalResult == null) {
                            logWarning { "BodyRewrite failed: deflate encode error" }
                            return null
                        }
                    }
                    // The result is returned as one block with an explicit length and is not
                    // rechunked, so the chunked framing headers must go.
                    if (isChunked) {
                        header.removeHeader("Transfer-Encoding")
                        header.removeHeader("Trailer")
                    }
                    // Content-Length is the size after recompression, not the size of the rule's
                    // plain output.
                    header.contentLength = finalResult.size
                    // The hit is recorded even when the rule left the bytes unchanged; only
                    // bodyModified depends on an actual change.
                    KLRewriteHitManager.recordHit(
                        kind = KLRewriteHitKind.BodyRewrite,
                        rule = rewrite.toString(),
                        action = rewrite.type.ruleName,
                        direction = when (rewrite.type) {
                            KLBodyRewriteType.REQUEST,
                            KLBodyRewriteType.JSONPATH_REQUEST,
                            KLBodyRewriteType.JQ_REQUEST,
                            -> "request"
                            else -> "response"
                        },
                        record = record
                    )
                    if ((!isUnchanged) && (record != null)) {
                        record.bodyModified = true
                    }
                    return finalResult
                }
            }
        } else {
            logWarning { "BodyRewrite skipped: unsupported content encoding" }
        }
        return null
    }

    fun applyRequestBodyRewrite(
        data: ByteArray,
        header: KLHTTPHeader,
        record: KLProxySocketRecord? = null,
        shouldThrottle: Boolean = true
    ): ByteArray? {
        // With no matching rule, the input array itself is returned, whereas applyBodyRewrite
        // returns null to mean "keep the original".
        val rewrite = getRequestBodyRewriteFor(header) ?: return data
        return applyBodyRewrite(rewrite, data, header, record, shouldThrottle)
    }

    fun applyResponseBodyRewrite(
        data: ByteArray,
        header: KLHTTPHeader
    ): ByteArray? {
        // Passes no record and keeps throttling on, so no record is marked as modified on this
        // path.
        val rewrite = getResponseBodyRewriteFor(header) ?: return data
        return applyBodyRewrite(rewrite, data, header)
    }

    /**
     * Example: "4\r\nWiki\r\n0\r\n\r\n" yields "Wiki". A body that ends before the zero-size
     * chunk, or that has trailer fields after it, yields null.
     */
    private fun decodeChunkedBody(data: ByteArray): ByteArray? {
        val output = ByteArrayOutputStream()
        var index = 0
        val crlf = byteArrayOf(13, 10)

        while (index < data.size) {
            val lineEnd = findCrlf(data, index) ?: return null
            val sizeLine = String(data.copyOfRange(index, lineEnd), Charsets.ISO_8859_1)
            if (sizeLine.isEmpty()) {
                return null
            }
            // Chunk extensions after ';' are dropped, so "1a;x=y" becomes "1a" and is parsed as
            // 26.
            val sizeToken = sizeLine.split(";")[0].trim()

            // A token that is not hex or does not fit in an Int rejects the whole body.
            val chunkSize = sizeToken.toIntOrNull(radix = 16) ?: return null
            index = lineEnd + 2
            if (chunkSize == 0) {
                val trailer = data.copyOfRange(index, data.size)
                // Only an empty remainder or a single CRLF is accepted after the last chunk.
                return if (trailer.isEmpty() || trailer.contentEquals(crlf)) {
                    output.toByteArray()
                } else {
                    null
                }
            }

            val chunkEnd = index + chunkSize
            // A chunk that claims more bytes than remain rejects the body.
            if (chunkSize < 0 || chunkSize > data.size - index) {
                return null
            }
            output.write(data, index, chunkSize)
            index = chunkEnd

            // Every chunk's data must be followed directly by CRLF.
            if ((index + 2) > data.size || !data.copyOfRange(index, index + 2).contentEquals(crlf)) {
                return null
            }
            index += 2
        }

        // Reached when the input ends without a zero-size chunk.
        return null
    }

    /**
     * Returns the index of the CR; the loop stops one byte early, so a lone CR at the very end is
     * never matched.
     */
    private fun findCrlf(bytes: ByteArray, start: Int): Int? {
        var index = start
        while (index < (bytes.size - 1)) {
            if (bytes[index] == 13.toByte() && bytes[index + 1] == 10.toByte()) {
                return index
            }
            index += 1
        }
        return null
    }

    private fun inflate(data: ByteArray, noWrap: Boolean, limit: Int): ByteArray? {
        // With noWrap true, the Inflater expects raw deflate data without the zlib header and
        // checksum.
        val inflater = Inflater(noWrap)
        try {
            inflater.setInput(data)
            val buffer = ByteArray(4096)
            val output = ByteArrayOutputStream()

            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count > 0) {
                    // The limit is checked before each write. With a limit of 131072, 130000 bytes
                    // already written and a block of 4096, the method returns null.
                    if (count > limit - output.size()) {
                        return null
                    }
                    output.write(buffer, 0, count)
                    continue
                }
                // No output while more input or a dictionary is needed means a truncated or
                // dictionary-bound stream, so the method returns null instead of looping.
                if (inflater.needsInput() || inflater.needsDictionary()) {
                    return null
                }
            }

            return output.toByteArray()
        } catch (_: Exception) {
            return null
        } finally {
            // Runs on every path, including early returns and exceptions, to release the
            // Inflater's native resources.
            inflater.end()
        }
    }

    private fun deflate(data: ByteArray, noWrap: Boolean): ByteArray? {
        return runCatching {
            // noWrap mirrors the format detected on decode, so raw input is re-encoded raw and
            // zlib input keeps its wrapper.
            val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, noWrap)
            deflater.setInput(data)
            deflater.finish()

            val buffer = ByteArray(4096)
            val output = ByteArrayOutputStream()
            while (!deflater.finished()) {
                val count = deflater.deflate(buffer)
                if (count > 0) {
                    output.write(buffer, 0, count)
                }
            }
            deflater.end()
            output.toByteArray()
        }.getOrNull()
    }

    /**
     * Reads until end of stream and returns null on corrupt gzip data or when the output would
     * pass the limit.
     */
    private fun gunzip(data: ByteArray, limit: Int): ByteArray? {
        return runCatching {
            GZIPInputStream(ByteArrayInputStream(data)).use { input ->
                val buffer = ByteArray(4096)
                val output = ByteArrayOutputStream()
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) {
                        break
                    }
                    if (count > limit - output.size()) {
                        // Because use and runCatching are inline, this return leaves gunzip
                        // directly with null.
                        return null
                    }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        }.getOrNull()
    }
    
    private fun gzip(data: ByteArray): ByteArray? {
        return runCatching {
            val output = ByteArrayOutputStream()
            // Closing the stream through use writes the gzip trailer, so the output is read only
            // after the block ends.
            GZIPOutputStream(output).use {
                it.write(data)
            }
            output.toByteArray()
        }.getOrNull()
    }
}
