/*
 * Parses the decrypted HTTP/1.x traffic of one intercepted TLS tunnel in both directions, so that
 * headers and bodies can pass through the KLHTTPPipeline stages and be rewritten, answered locally
 * or aborted. Client bytes enter through processDecryptedClientData and server bytes through
 * processDecryptedServerData. Each returns the bytes to forward, and local answers go straight to
 * the client through the delegate. Both directions share one lock, the flags closed,
 * answeredLocally and scriptAborted, and the pendingRequests queue that pairs each response with
 * the oldest unanswered request. Each side moves from Header to Body and back per message, or ends
 * in Passthrough or Discard. A local answer made while earlier responses are outstanding waits in
 * pendingAnswer until they have been delivered.
 */
package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.HTTPTransferCoding
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPAnswer
import com.CalreZa.KLNEKit.Network.KLHTTPBodyCodec
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPPipeline
import com.CalreZa.KLNEKit.Network.KLHTTPPipelineAction
import com.CalreZa.KLNEKit.Network.KLHTTPPipelineResult
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Record.KLProxySocketRecordType
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.findFirst
import java.io.ByteArrayOutputStream

/**
 * peerName and session fill in the host and port when a request omits them. record collects header
 * text and modification flags. Dumps are keyed by tunnelId, falling back to the record id, and are
 * written only when shouldDump is set.
 */
class KLTUNMITMProcessor(
    private val peerName: String?,
    private val session: KLConnectSession?,
    private val record: KLProxySocketRecord?,
    private val tunnelId: Int?,
    private val shouldDump: Boolean,
    private val delegate: Delegate,
) {
    /**
     * sendToClient pushes bytes to the client outside the returned output, and disconnect tears
     * the tunnel down. scheduleDisconnect defaults to an immediate disconnect. It is used after an
     * answer is written into the returned output rather than sent directly.
     */
    interface Delegate {
        fun sendToClient(data: ByteArray)
        fun disconnect()
        fun scheduleDisconnect() { disconnect() }
    }

    /**
     * Header waits for a blank line that ends the head. Body hands bytes to the framer.
     * Passthrough copies bytes unparsed, and no code path here switches a side out of it. Discard
     * drops every byte.
     */
    enum class Phase { Header, Body, Passthrough, Discard }
    /**
     * Forward streams body bytes as they arrive, and Buffer holds them up to a limit so a body
     * stage can rewrite them. Discard drops them because the body was replaced or answered.
     */
    enum class BodyMode { Forward, Buffer, Discard }

    /**
     * When closeAtOnce is true, the answer is sent and the tunnel closed immediately. When it is
     * false, the answer is written into the output and a disconnect is scheduled.
     */
    class PendingAnswer(val data: ByteArray, val closeAtOnce: Boolean)

    /**
     * Guards every mutable field below. Both process methods, upstreamDidClose and close
     * synchronize on it.
     */
    private val lock = Any()
    private var closed = false
    /**
     * Set by any local answer or abort. It stops the client loop, and later client data is
     * dropped.
     */
    private var answeredLocally = false
    /**
     * Makes abortForScript run once, and makes later server data be dropped.
     */
    private var scriptAborted = false
    /**
     * Holds bytes not yet consumed between calls, such as a header split across TLS records.
     */
    private var requestBuffer: ByteArray = ByteArray(0)
    private var requestPhase = Phase.Header
    private var requestFramer: KLHTTPBodyFramer? = null
    private var requestHeader: KLHTTPHeader? = null
    private var requestMode = BodyMode.Forward
    private var requestBody: ByteArrayOutputStream? = null
    /**
     * Maximum number of request body bytes held in Buffer mode before the body spills to
     * forwarding.
     */
    private var requestBodyLimit = 0
    /**
     * Holds request headers already written upstream, oldest first, so pipelined responses pair
     * with requests in order.
     */
    private val pendingRequests = ArrayDeque<KLHTTPHeader>()
    private var responseBuffer: ByteArray = ByteArray(0)
    private var responsePhase = Phase.Header
    private var responseFramer: KLHTTPBodyFramer? = null
    private var responseHeader: KLHTTPHeader? = null
    /**
     * The request that the current response answers. finishResponse needs it for the content
     * stage.
     */
    private var responseRequest: KLHTTPHeader? = null
    private var responseMode = BodyMode.Forward
    private var responseBody: ByteArrayOutputStream? = null
    private var responseBodyLimit = 0
    /**
     * A local answer waiting until all earlier requests have had their responses delivered.
     */
    private var pendingAnswer: PendingAnswer? = null

    /**
     * Returns the bytes to forward upstream. Input is returned unchanged when it is empty or after
     * close, and an empty array is returned once a local answer was made.
     */
    fun processDecryptedClientData(data: ByteArray): ByteArray
        = synchronized(lock) {
            if (data.isEmpty() || closed) return data
            if (answeredLocally) return ByteArray(0)
            if (requestPhase == Phase.Passthrough) {
                recordSendData(data)
                return data
            }
            val output = ByteArrayOutputStream()
            // Appends to the leftover tail, so a header that arrives in pieces is found once its
            // terminator arrives.
            requestBuffer += data
            var offset = 0
            // Consumes as many pipelined requests as the buffer holds. It stops as soon as a local
            // answer is made, so later requests are never forwarded.
            while (offset < requestBuffer.size && !answeredLocally) {
                when (requestPhase) {
                    Phase.Header -> {
                        // The search starts at offset, so the bytes of requests already handled
                        // are not scanned again.
                        val delimiterOffset = requestBuffer.findFirst(KLNetworkUtils.HTTPDataDoubleCRLF, offset)
                        if (delimiterOffset == null) {
                            // Without a terminator, parsing continues only while at most 64 KiB
                            // are pending. For example, 70000 bytes with no blank line switches to
                            // Passthrough and forwards them raw. Fewer bytes wait for the next
                            // call.
                            if (requestBuffer.size - offset > MAXIMUM_HEADER_BYTES) {
                                val level = KLLogLevel.Warning
                                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                    KLLogManager.logSection != KLLogSection.None.mask
                                ) {
                                    KLLogManager.logFromCaller(
                                        { "MITM request header exceeded 64KB without terminator, passing through" },
                                        level,
                                    )
                                }
                                requestPhase = Phase.Passthrough
                                output.write(requestBuffer, offset, requestBuffer.size - offset)
                                offset = requestBuffer.size
                            }
                            break
                        }
                        // headerEnd points just past the delimiter, so the head passed on includes
                        // its blank line.
                        val headerEnd = delimiterOffset + KLNetworkUtils.HTTPDataDoubleCRLF.size
                        handleRequestHeader(
                            requestBuffer.copyOfRange(offset, headerEnd),
                            output,
                        )
                        offset = headerEnd
                    }

                    Phase.Body -> {
                        // Without a framer there is no way to measure the body, so the bytes stay
                        // buffered.
                        val framer = requestFramer ?: break
                        // consume reports how many bytes from offset belong to the current body.
                        // Bytes after that belong to the next request's header.
                        val consumed = framer.consume(requestBuffer, offset)
                        appendRequestBody(requestBuffer, offset, consumed, output)
                        offset += consumed
                        // finishRequest resets the phase to Header, so the loop goes on with the
                        // next pipelined request.
                        if (framer.isComplete) finishRequest(output)
                        // Zero bytes consumed without completion means the framer needs more data.
                        // Breaking here avoids a loop that never advances.
                        if (consumed == 0 && !framer.isComplete) break
                    }

                    Phase.Passthrough -> {
                        output.write(requestBuffer, offset, requestBuffer.size - offset)
                        offset = requestBuffer.size
                    }

                    Phase.Discard -> {
                        offset = requestBuffer.size
                    }
                }
            }

            // Keeps the unconsumed tail for the next call. After a local answer the tail is
            // dropped, because nothing more is forwarded.
            requestBuffer = if (answeredLocally) ByteArray(0)
            else if (offset < requestBuffer.size) {
                requestBuffer.copyOfRange(offset, requestBuffer.size)
            }
            else ByteArray(0)

            // Only the bytes actually forwarded upstream are recorded as sent.
            output.toByteArray().also { recordSendData(it) }
        }

    /**
     * Mirrors the client path. It keeps running after a local answer, because earlier responses
     * must still reach the client before pendingAnswer is released. Only scriptAborted stops it.
     */
    fun processDecryptedServerData(data: ByteArray): ByteArray
        = synchronized(lock) {
            if (data.isEmpty() || closed) return data
            if (scriptAborted) return ByteArray(0)
            if (responsePhase == Phase.Passthrough) {
                recordReceiveData(data)
                return data
            }
            val output = ByteArrayOutputStream()
            responseBuffer += data
            var offset = 0
            // Unlike the request loop, this does not stop on answeredLocally, so responses to
            // earlier requests keep flowing.
            while (offset < responseBuffer.size) {
                when (responsePhase) {
                    Phase.Header -> {
                        val delimiterOffset = responseBuffer.findFirst(KLNetworkUtils.HTTPDataDoubleCRLF, offset)
                        if (delimiterOffset == null) {
                            // Applies the same 64 KiB cap as the request side. An oversized
                            // unterminated response head turns the response side into raw
                            // forwarding.
                            if (responseBuffer.size - offset > MAXIMUM_HEADER_BYTES) {
                                val level = KLLogLevel.Warning
                                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                    KLLogManager.logSection != KLLogSection.None.mask
                                ) {
                                    KLLogManager.logFromCaller(
                                        { "MITM response header exceeded 64KB without terminator, passing through" },
                                        level,
                                    )
                                }
                                responsePhase = Phase.Passthrough
                                output.write(responseBuffer, offset, responseBuffer.size - offset)
                                offset = responseBuffer.size
                            }
                            break
                        }
                        val headerEnd = delimiterOffset + KLNetworkUtils.HTTPDataDoubleCRLF.size
                        // Parses the response head and decides whether its body streams, is held,
                        // or is replaced by a local answer.
                        handleResponseHeader(
                            responseBuffer.copyOfRange(offset, headerEnd),
                            output,
                        )
                        offset = headerEnd
                    }

                    Phase.Body -> {
                        val framer = responseFramer ?: break
                        // consume stops at the end of this response's body, so the next response
                        // header is parsed from the remaining bytes.
                        val consumed = framer.consume(responseBuffer, offset)
                        appendResponseBody(responseBuffer, offset, consumed, output)
                        offset += consumed
                        // finishResponse runs the content stage for held bodies, pops the paired
                        // request and may release a pending local answer.
                        if (framer.isComplete) finishResponse(output)
                        if (consumed == 0 && !framer.isComplete) break
                    }

                    Phase.Passthrough -> {
                        output.write(responseBuffer, offset, responseBuffer.size - offset)
                        offset = responseBuffer.size
                    }

                    Phase.Discard -> {
                        offset = responseBuffer.size
                    }
                }
            }

            // The leftover tail is kept even after a local answer. The Discard phase then drops it
            // on the next call.
            responseBuffer = if (offset < responseBuffer.size) {
                responseBuffer.copyOfRange(offset, responseBuffer.size)
            }
            else ByteArray(0)

            // Only the bytes handed to the client are recorded as received.
            output.toByteArray().also { recordReceiveData(it) }
        }

    /**
     * Returns bytes to flush to the client when the server closes, or null when there is nothing
     * to flush. A partial head with no terminator is forwarded raw, and the side is set to
     * Discard.
     */
    fun upstreamDidClose(): ByteArray? = synchronized(lock) {
        if (closed) return null
        val output = ByteArrayOutputStream()
        if (responsePhase == Phase.Header && responseBuffer.isNotEmpty()) {
            output.write(responseBuffer)
            responseBuffer = ByteArray(0)
            responsePhase = Phase.Discard
            return output.toByteArray().also { recordReceiveData(it) }
        }

        // Only a held body has unsent bytes here. A streamed body has already been forwarded.
        if (responsePhase == Phase.Body && responseMode == BodyMode.Buffer) {
            val framer = responseFramer
            // When the body is delimited by close, the close ends it, so the held body goes
            // through the normal content stage. Otherwise the truncated header and held bytes are
            // forwarded as they are, without the pipeline.
            if (framer?.isDelimitedByClose == true) {
                finishResponse(output)
            } else {
                responseHeader?.let { output.write(it.toData()) }
                responseBody?.let { output.write(it.toByteArray()) }
                responseHeader = null
                responseRequest = null
                responseBody = null
                responseFramer = null
                responseMode = BodyMode.Forward
                responsePhase = Phase.Discard
            }
            return output.toByteArray().also { recordReceiveData(it) }
        }

        // Returns null for Forward or Discard modes and for an empty header buffer, since nothing
        // is held.
        return null
    }

    /**
     * Marks the processor closed, so both process methods return their input unchanged and
     * upstreamDidClose returns null. Phases, framers and the pending answer are not reset.
     */
    fun close() = synchronized(lock) {
        closed = true
        requestBuffer = ByteArray(0)
        responseBuffer = ByteArray(0)
        requestHeader = null
        requestBody = null
        responseHeader = null
        responseBody = null
        pendingRequests.clear()
    }

    /**
     * Parses one request head, normalizes it for an origin server over TLS and runs the header
     * stage. It then starts the body, answers locally or aborts.
     */
    private fun handleRequestHeader(headerData: ByteArray, output: ByteArrayOutputStream) {
        val header = KLHTTPHeader(headerData, false)
        header.removeProxyHeader()
        header.rewriteToRelativePath()
        header.isSSL = true
        // A missing Host is taken from the TLS peer name, or else from the session host.
        if (header.host.isNullOrBlank()) header.host = peerName ?: session?.host
        // Port 80 or no port is replaced by the session port or 443, because this traffic arrived
        // over TLS.
        if (header.port == null || header.port == 80) header.port = session?.port ?: 443
        // An unparseable request puts both directions into Passthrough. The connection is then
        // relayed without interpretation from this point on.
        if (!header.isValid || header.method.isNullOrEmpty()) {
            requestPhase = Phase.Passthrough
            responsePhase = Phase.Passthrough
            output.write(headerData)
            return
        }

        syncRequestState(header)
        // This snapshot is compared after the pipeline to detect whether anything changed the
        // header.
        val beforeText = header.toString()
        record?.SSLHeaderString = beforeText
        // The framer and declared length are taken from the header as the client sent it, so
        // framing follows the bytes the client will actually send.
        val framer = KLHTTPBodyFramer.forRequest(header)
        val declaredContentLength = header.contentLength
        val result = KLHTTPPipeline.processRequestHeader(header, record, session)
        when (result.action) {
            KLHTTPPipelineAction.Continue -> {
                val modified = result.modifiedHeader ?: header
                syncRequestState(modified)
                if (modified.toString() != beforeText || result.rewrite != null) {
                    record?.SSLHeaderModified = true
                    record?.SSLModifiedHeaderString = modified.toString()
                }
                // The decrypted session stays bound to the original host, so a changed destination
                // is answered with a 307 to the new location. The location falls back through the
                // mapped location, the absolute URL and the path, then "/".
                if (modified.destinationChanged) {
                    val location = result.mapRemoteLocation
                        ?: modified.absoluteURL()
                        ?: modified.path
                        ?: "/"
                    if (KLLogManager.shouldLog(KLLogLevel.Notify, KLLogSection.SSL)) {
                        KLLogManager.log(
                            "Map Remote ${
                                KLLogManager.boundedString(peerName ?: header.host, 253)
                            } -> ${KLLogManager.boundedString(modified.host, 253)}" +
                                " answered with a 307: the decrypted session is bound to the original host",
                            KLLogLevel.Notify,
                            KLLogSection.SSL,
                        )
                    }
                    answerLocally(
                        result.rewrite?.handleHTTP307WithLocation(location)
                            ?: KLNetworkUtils.HTTPHeaderConnectForbidden
                    )
                    return
                }

                startRequestBody(framer, declaredContentLength, modified, output)
            }

            KLHTTPPipelineAction.Return, KLHTTPPipelineAction.Reject -> {
                val data = result.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden
                // A script response closes at once when it is delivered. Any other answer is
                // delivered with a scheduled disconnect.
                if (result.scriptResponse) answerWithScriptResponse(data)
                else answerLocally(data)
            }

            KLHTTPPipelineAction.Abort -> {
                // The output is passed as null, so the abort sends none of the staged bytes
                // itself. They remain in the output the caller returns.
                abortForScript(null)
            }
        }
    }

    private fun startRequestBody(
        framer: KLHTTPBodyFramer,
        declaredContentLength: Int?,
        header: KLHTTPHeader,
        output: ByteArrayOutputStream,
    ) {
        // In Buffer mode the header is not written yet. It is written by finishRequest after the
        // content stage, or by appendRequestBody when the hold limit is exceeded.
        requestFramer = framer
        requestHeader = header
        // A request whose framer is already complete has no body, so it is never held.
        val limit = if (framer.isComplete) null else requestBodyHoldLimit(declaredContentLength, header)
        if (limit != null) {
            requestMode = BodyMode.Buffer
            requestBody = ByteArrayOutputStream()
            requestBodyLimit = limit
            // Because the header is held, the server cannot send 100 Continue. The processor sends
            // it to the client itself and strips Expect, so the server does not wait to send
            // another.
            if (headerHasExpectContinue(header)) {
                header.removeHeader("Expect")
                delegate.sendToClient(HTTP_CONTINUE)
            }
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "HTTPS request body held for rewrite host=${header.host} path=${header.path?.substringBefore('?')}" },
                    level,
                )
            }
        } else {
            // A streamed body needs its header sent first. If the before-send stage answered or
            // aborted, the phase stays unchanged and the body is not started.
            if (!sendRequestHeader(header, output)) return
        }
        requestPhase = Phase.Body
        // A bodiless request finishes immediately, so the next pipelined head can be parsed in the
        // same loop.
        if (framer.isComplete) finishRequest(output)
    }

    /** Runs the before-send pipeline on the header and writes it out; returns false when a script answered or aborted. */
    private fun sendRequestHeader(header: KLHTTPHeader, output: ByteArrayOutputStream): Boolean {
        // The stage runs with an empty body because no body bytes have been read yet.
        val result = KLHTTPPipeline.processRequestBeforeSend(header, ByteArray(0), session)
        if (result.action != KLHTTPPipelineAction.Continue) {
            // Any body bytes the client still sends for this request are dropped, since it has
            // already been answered.
            requestMode = BodyMode.Discard
            requestBody = null
            if (result.action == KLHTTPPipelineAction.Abort) abortForScript(null)
            else answerWithScriptResponse(result.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden)
            return false
        }

        KLHTTPPipeline.noteScriptBodyChange(result, record)
        val modified = result.modifiedHeader ?: header
        requestHeader = modified
        // A replaced body is written after a header adjusted to it. The client's own body bytes
        // are then discarded.
        if (result.bodyModified) {
            val body = result.data ?: ByteArray(0)
            KLHTTPPipeline.prepareHeaderForBodyData(modified, body)
            output.write(modified.toData())
            output.write(body)
            requestMode = BodyMode.Discard
        } else {
            output.write(modified.toData())
            requestMode = BodyMode.Forward
        }
        // The header is queued only once it is written, so the matching response pairs with it.
        pendingRequests.addLast(modified)
        return true
    }

    /**
     * Matches any Expect value that contains 100-continue, ignoring case. A request without Expect
     * gives false.
     */
    private fun headerHasExpectContinue(header: KLHTTPHeader): Boolean = header.headersFor("Expect")
        ?.any { "100-continue" in it.lowercase() }
        ?: false

    /**
     * For a held body, runs the content stage and writes the final header and body. For streamed
     * or discarded bodies it only resets state for the next request.
     */
    private fun finishRequest(output: ByteArrayOutputStream) {
        var header = requestHeader
        if (requestMode == BodyMode.Buffer && header != null) {
            var body = requestBody?.toByteArray() ?: ByteArray(0)
            // A chunked body is decoded so the stage sees plain bytes, and the header switches to
            // Content-Length. For example, the chunked body 5 hello 0 becomes hello with
            // Content-Length 5. If decoding fails, the raw bytes are kept.
            if (header.transferCoding == HTTPTransferCoding.Chunked) {
                body = KLHTTPBodyCodec.decodeChunked(body) ?: body
                header.removeHeader("Transfer-Encoding")
                header.contentLength = body.size
            }

            val bodyResult = KLHTTPPipeline.processRequestContent(header, body, record, session, false)
            when (bodyResult.action) {
                KLHTTPPipelineAction.Continue -> {
                    val modified = bodyResult.modifiedHeader ?: header
                    header = modified
                    var routedOutput = bodyResult.data ?: body
                    // Content-Length is updated only when the stage replaced the body, so the
                    // framing matches the bytes that are written.
                    if (bodyResult.bodyModified) header.contentLength = routedOutput.size
                    output.write(header.toData())
                    output.write(routedOutput)
                    // The header joins pendingRequests after it is written, in the same order as
                    // streamed requests.
                    pendingRequests.addLast(header)
                    syncRequestState(header)
                }

                KLHTTPPipelineAction.Return, KLHTTPPipelineAction.Reject -> {
                    answerWithScriptResponse(
                        bodyResult.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden
                    )
                    // The early return skips the reset below. answeredLocally has already stopped
                    // the client loop.
                    return
                }

                KLHTTPPipelineAction.Abort -> {
                    abortForScript(null)
                    return
                }

            }
        }
        // Clears the per-request state and returns to Header for the next request on the
        // connection.
        requestHeader = null
        requestBody = null
        requestFramer = null
        requestMode = BodyMode.Forward
        requestPhase = Phase.Header
    }

    /**
     * Routes one slice of request body bytes according to requestMode. For example, with a limit
     * of 1000, 900 held and a slice of 200, the total 1100 exceeds the limit, so the held bytes
     * spill.
     */
    private fun appendRequestBody(
        data: ByteArray,
        start: Int,
        length: Int,
        output: ByteArrayOutputStream,
    ) {
        if (length <= 0) return
        when (requestMode) {
            BodyMode.Forward -> output.write(data, start, length)
            BodyMode.Discard -> Unit
            BodyMode.Buffer -> {
                val body = requestBody ?: return
                // On spill the header goes through the before-send stage. If it continues in
                // Forward mode, the held bytes and then the current slice follow it in order.
                if (body.size() + length > requestBodyLimit) {
                    requestBody = null
                    val header = requestHeader ?: return
                    // If the stage answered or replaced the body, the mode is not Forward and the
                    // held bytes are dropped.
                    if (!sendRequestHeader(header, output) || requestMode != BodyMode.Forward) return
                    output.write(body.toByteArray())
                    output.write(data, start, length)
                } else {
                    body.write(data, start, length)
                }
            }
        }
    }

    /**
     * Parses one response head and pairs it with the oldest pending request. It then decides
     * whether the body streams, is held, or is replaced by a local answer.
     */
    private fun handleResponseHeader(headerData: ByteArray, output: ByteArrayOutputStream) {
        val header = KLHTTPHeader(headerData, true)
        val request = pendingRequests.firstOrNull()
        // An invalid head, or a response with no outstanding request, puts the response side into
        // raw forwarding.
        if (!header.isValid || request == null) {
            responsePhase = Phase.Passthrough
            output.write(headerData)
            return
        }

        val code = header.code ?: 0
        // 101 Switching Protocols hands the tunnel over to another protocol, so both sides go to
        // Passthrough and the queue is cleared.
        if (code == 101) {
            output.write(headerData)
            requestPhase = Phase.Passthrough
            responsePhase = Phase.Passthrough
            pendingRequests.clear()
            return
        }

        // Interim 1xx responses are forwarded as they are. The request stays pending, and the
        // phase stays Header to await the final response.
        if (code in 100..<200) {
            output.write(headerData)
            return
        }

        val beforeText = header.toString()
        record?.SSLResponseHeader = beforeText
        record?.SSLResponseCode = header.code?.toString()
        responseRequest = request
        // The framer takes the request as well, so response framing can depend on the request.
        val framer = KLHTTPBodyFramer.forResponse(header, request)
        responseFramer = framer
        val chunked = header.transferCoding == HTTPTransferCoding.Chunked
        val declaredContentLength = header.contentLength
        val result = KLHTTPPipeline.processResponseHeader(header, request, record, session)
        val scriptBody = result.scriptBody
        when (result.action) {
            KLHTTPPipelineAction.Continue -> {
                // When the header stage returns a full scriptBody, the server's body is never
                // used. The script body may pass through the content stage and is sent as the
                // final answer, and then the connection closes.
                if (scriptBody != null) {
                    val currentHeader = result.modifiedHeader ?: header
                    record?.SSLResponseModified = true
                    val finalResult = if (
                        !result.scriptDropsBody &&
                        responseBodyHoldLimit(request, currentHeader, false, scriptBody.size) != null
                    ) {
                        KLHTTPPipeline.processResponseContent(
                            request,
                            currentHeader,
                            scriptBody,
                            record,
                            session,
                            false,
                        )
                    } else {
                        KLHTTPPipelineResult(
                            action = KLHTTPPipelineAction.Continue,
                            data = scriptBody,
                            modifiedHeader = currentHeader,
                        )
                    }
                    // Any outcome other than Continue from the content stage ends the tunnel.
                    if (finalResult.action != KLHTTPPipelineAction.Continue) {
                        abortForScript(output)
                        return
                    }
                    val finalHeader = finalResult.modifiedHeader ?: currentHeader
                    record?.SSLResponseHeader = finalHeader.toString()
                    record?.SSLResponseCode = finalHeader.code?.toString()
                    responseHeader = null
                    responseMode = BodyMode.Discard
                    answeredLocally = true
                    requestPhase = Phase.Discard
                    // Responses staged earlier in this call go out before the script answer. The
                    // server's body for this response is then dropped in Discard mode.
                    closeBehindLocalAnswer(
                        finalHeader.toData() + (finalResult.data ?: scriptBody),
                        output,
                    )
                } else {
                    val modified = result.modifiedHeader ?: header
                    if (result.scriptModified || modified.toString() != beforeText) {
                        record?.SSLResponseModified = true
                    }
                    record?.SSLResponseHeader = modified.toString()
                    record?.SSLResponseCode = modified.code?.toString()
                    responseHeader = modified
                    // A response whose framer is already complete has no body to hold, so no limit
                    // applies.
                    val bodyLimit = if (framer.isComplete) null
                    else responseBodyHoldLimit(request, modified, chunked, declaredContentLength)
                    if (bodyLimit != null) {
                        responseMode = BodyMode.Buffer
                        responseBody = ByteArrayOutputStream()
                        responseBodyLimit = bodyLimit
                        val level = KLLogLevel.Developer
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "HTTPS response body held for rewrite host=${request.host} " +
                                        "path=${request.path?.substringBefore('?')}"
                                },
                                level,
                            )
                        }
                    } else {
                        responseMode = BodyMode.Forward
                        // In Forward mode the header is sent now and the body streams behind it.
                        output.write(modified.toData())
                    }
                }
            }

            KLHTTPPipelineAction.Return, KLHTTPPipelineAction.Reject -> {
                // A Return or Reject replaces the server's response with a closing answer. The
                // upstream body that follows is dropped.
                val closingAnswer = KLHTTPAnswer.closingConnection(
                    result.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden
                )
                record?.SSLResponseModified = true
                KLHTTPHeaderFromData(closingAnswer)?.let { answerHeader ->
                    record?.SSLResponseHeader = answerHeader.toString()
                    record?.SSLResponseCode = answerHeader.code?.toString()
                }
                responseMode = BodyMode.Discard
                answeredLocally = true
                requestPhase = Phase.Discard
                closeBehindLocalAnswer(closingAnswer, output)
            }

            KLHTTPPipelineAction.Abort -> {
                abortForScript(output)
                return
            }
        }
        // This line is reached after Continue and after Return or Reject. The body is then
        // consumed by the framer, and finishResponse pops the request when it completes.
        responsePhase = Phase.Body
        if (framer.isComplete) finishResponse(output)
    }

    /**
     * Routes one slice of response body bytes. On overflow the held header, the held bytes and the
     * current slice are flushed, and the mode switches to Forward. This skips the content stage
     * for this response.
     */
    private fun appendResponseBody(
        data: ByteArray,
        start: Int,
        length: Int,
        output: ByteArrayOutputStream,
    ) {
        if (length <= 0) return

        when (responseMode) {
            BodyMode.Forward -> output.write(data, start, length)
            BodyMode.Discard -> Unit
            BodyMode.Buffer -> {
                val body = responseBody ?: return
                if (body.size() + length > responseBodyLimit) {
                    responseHeader?.let { output.write(it.toData()) }
                    output.write(body.toByteArray())
                    output.write(data, start, length)
                    responseBody = null
                    responseMode = BodyMode.Forward
                } else {
                    body.write(data, start, length)
                }
            }
        }
    }

    /** Returns how many response body bytes to hold for body scripts or BodyRewrite, or null to stream the body. */
    private fun responseBodyHoldLimit(
        request: KLHTTPHeader,
        response: KLHTTPHeader,
        chunked: Boolean,
        declaredContentLength: Int?,
    ): Int? {
        // A chunked response has no declared length, so only the running limit applies while the
        // body is held.
        val framedLength = if (chunked) null else declaredContentLength
        val scriptLimit = KLHTTPPipeline.responseBodyScriptHoldLimit(request, response, session)
        // A body script takes precedence over BodyRewrite. For example, with a script limit of 1
        // MiB and Content-Length of 2 MiB, the script is skipped with a warning and BodyRewrite is
        // checked next.
        if (scriptLimit > 0) {
            if (framedLength != null && framedLength > scriptLimit) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Body script skipped: content length exceeds max size" }, level)
                }
            } else {
                return scriptLimit
            }
        }
        // BodyRewrite holds up to its maxSize, unless the declared length is already larger.
        if (KLBodyRewriteManager.getResponseBodyRewriteFor(request) != null) {
            if (framedLength != null && framedLength > KLBodyRewriteManager.maxSize) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "BodyRewrite skipped: content length exceeds max size" }, level)
                }
            } else {
                return KLBodyRewriteManager.maxSize
            }
        }
        return null
    }

    /** Returns how many request body bytes to hold for body scripts or BodyRewrite, or null to stream the body. */
    private fun requestBodyHoldLimit(declaredContentLength: Int?, header: KLHTTPHeader): Int? {
        // Applies the same precedence as the response check. It uses the length the client
        // declared and no chunked flag.
        val scriptLimit = KLHTTPPipeline.requestBodyScriptHoldLimit(header, session)
        if (scriptLimit > 0) {
            if (declaredContentLength != null && declaredContentLength > scriptLimit) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Body script skipped: content length exceeds max size" }, level)
                }
            } else {
                return scriptLimit
            }
        }
        // A request BodyRewrite rule is held only when the declared length is unknown or fits
        // within maxSize.
        if (KLBodyRewriteManager.getRequestBodyRewriteFor(header) != null) {
            if (declaredContentLength != null &&
                declaredContentLength > KLBodyRewriteManager.maxSize
            ) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "BodyRewrite skipped: content length exceeds max size" }, level)
                    }
            } else {
                    return KLBodyRewriteManager.maxSize
            }
        }
        return null
    }

    /**
     * Runs the content stage on a held body, then pops the paired request and resets the response
     * state. It may then release a queued local answer.
     */
    private fun finishResponse(output: ByteArrayOutputStream) {
        val header = responseHeader
        val request = responseRequest
        if (responseMode == BodyMode.Buffer && header != null && request != null) {
            var body = responseBody?.toByteArray() ?: ByteArray(0)
            val bodyResult = KLHTTPPipeline.processResponseContent(
                request,
                header,
                body,
                record,
                session,
                false,
            )
            when (bodyResult.action) {
                KLHTTPPipelineAction.Continue -> {
                    val modified = bodyResult.modifiedHeader ?: header
                    body = bodyResult.data ?: body
                    if (bodyResult.bodyModified) {
                        record?.SSLResponseModified = true
                    }
                    record?.SSLResponseHeader = modified.toString()
                    record?.SSLResponseCode = modified.code?.toString()
                    // When the script drops the body, only the header is sent and the connection
                    // closes behind it.
                    if (bodyResult.scriptDropsBody) {
                        answeredLocally = true
                        requestPhase = Phase.Discard
                        closeBehindLocalAnswer(modified.toData(), output)
                    } else {
                        output.write(modified.toData())
                        output.write(body)
                    }
                }

                KLHTTPPipelineAction.Return, KLHTTPPipelineAction.Reject -> {
                    // A Return or Reject at the body stage replaces the held response with a
                    // closing answer.
                    record?.SSLResponseModified = true
                    answeredLocally = true
                    requestPhase = Phase.Discard
                    closeBehindLocalAnswer(
                        KLHTTPAnswer.closingConnection(
                            bodyResult.data ?: KLNetworkUtils.HTTPHeaderConnectForbidden
                        ),
                        output,
                    )
                }

                KLHTTPPipelineAction.Abort -> {
                    abortForScript(output)
                }

            }
        }

        // The paired request is popped. The guard covers the queue having been cleared by a 101
        // response or by close.
        if (pendingRequests.isNotEmpty()) pendingRequests.removeFirst()
        responseHeader = null
        responseRequest = null
        responseBody = null
        responseFramer = null
        responseMode = BodyMode.Forward
        // Once a local answer was made and nothing is outstanding, further server bytes are
        // dropped. Otherwise the next response head is awaited.
        responsePhase = if (answeredLocally && pendingRequests.isEmpty()) Phase.Discard
        else Phase.Header
        sendPendingAnswerIfDue(output)
    }

    /**
     * Releases the queued answer only when every earlier request has had its response. For
     * example, with two pipelined requests forwarded and a third answered locally, the answer
     * waits until both responses finish.
     */
    private fun sendPendingAnswerIfDue(output: ByteArrayOutputStream) {
        val pending = pendingAnswer ?: return
        if (pendingRequests.isNotEmpty()) return
        pendingAnswer = null
        responsePhase = Phase.Discard
        responseMode = BodyMode.Discard
        if (pending.closeAtOnce) {
            closeBehindLocalAnswer(pending.data, output)
        } else {
            output.write(pending.data)
            delegate.scheduleDisconnect()
        }
    }

    /**
     * Wraps the answer so the connection closes after it and records it as the response. It is
     * sent at once when no request is outstanding, and is otherwise queued with closeAtOnce false.
     */
    private fun answerLocally(answer: ByteArray) {
        record?.SSLResponseModified = true
        answeredLocally = true
        requestPhase = Phase.Discard
        val closingAnswer = KLHTTPAnswer.closingConnection(answer)
        recordSyntheticResponse(closingAnswer)
        if (pendingRequests.isNotEmpty()) pendingAnswer = PendingAnswer(closingAnswer, false)
        else {
            // An empty answer is not sent, but the disconnect is still scheduled.
            if (closingAnswer.isNotEmpty()) {
                delegate.sendToClient(closingAnswer)
                recordReceiveData(closingAnswer)
            }
            delegate.scheduleDisconnect()
        }
    }

    /**
     * Works like answerLocally, except that delivery disconnects immediately and the response side
     * stops parsing.
     */
    private fun answerWithScriptResponse(answer: ByteArray) {
        record?.SSLResponseModified = true
        answeredLocally = true
        requestPhase = Phase.Discard
        val closingAnswer = KLHTTPAnswer.closingConnection(answer)
        recordSyntheticResponse(closingAnswer)
        if (pendingRequests.isNotEmpty()) pendingAnswer = PendingAnswer(closingAnswer, true)
        else {
            responsePhase = Phase.Discard
            responseMode = BodyMode.Discard
            delegate.sendToClient(closingAnswer)
            recordReceiveData(closingAnswer)
            delegate.disconnect()
        }
    }

    /**
     * Runs only once, guarded by scriptAborted. It stops both directions and flushes any staged
     * output to the client before disconnecting.
     */
    private fun abortForScript(output: ByteArrayOutputStream?) {
        if (scriptAborted) return
        scriptAborted = true
        answeredLocally = true
        requestPhase = Phase.Discard
        responsePhase = Phase.Discard
        responseMode = BodyMode.Discard
        output?.let { stream ->
            if (stream.size() > 0) {
                val data = stream.toByteArray()
                // The output is reset, so the caller's returned bytes do not repeat what was just
                // sent.
                stream.reset()
                delegate.sendToClient(data)
                recordReceiveData(data)
            }
        }

        delegate.disconnect()
    }

    /** Sends the staged output followed by the answer to the client, then disconnects. */
    private fun closeBehindLocalAnswer(answer: ByteArray, output: ByteArrayOutputStream) {
        // Staged output, such as earlier responses in this call, precedes the answer. The reset
        // leaves nothing for the caller to send twice.
        output.write(answer)
        val data = output.toByteArray()
        output.reset()
        delegate.sendToClient(data)
        recordReceiveData(data)
        delegate.disconnect()
    }

    /**
     * Copies the current request's destination into the session and record, so later stages and
     * logs see the host actually being requested.
     */
    private fun syncRequestState(header: KLHTTPHeader) {
        session?.let { target ->
            target.host = header.host ?: peerName
            // The port falls back from the header to the session's current port, then to 443.
            target.port = header.port ?: target.port ?: 443
            target.httpHeader = header
            target.url = header.path
            target.mitm = true
        }
        record?.type = KLProxySocketRecordType.HTTPS
        record?.SSLHost = header.host ?: peerName
    }

    /**
     * hasReceive is set even when dumping is off. The dump is skipped when there is neither a
     * tunnelId nor a record id.
     */
    private fun recordReceiveData(data: ByteArray) {
        if (data.isEmpty()) return
        record?.hasReceive = true
        if (!shouldDump) return
        val id = tunnelId ?: record?.id ?: return
        KLDumpManager.appendReceiveData(data, id)
    }

    private fun recordSendData(data: ByteArray) {
        if (data.isEmpty()) return
        record?.hasSend = true
        if (!shouldDump) return
        val id = tunnelId ?: record?.id ?: return
        KLDumpManager.appendSendData(data, id)
    }

    /**
     * Only a valid parsed head updates the recorded response header and code.
     */
    private fun recordSyntheticResponse(data: ByteArray) {
        val header = KLHTTPHeaderFromData(data)
        if (header?.isValid != true) return
        record?.SSLResponseHeader = header.toString()
        record?.SSLResponseCode = header.code?.toString()
    }

    private companion object {
        /**
         * Caps how many bytes an unterminated head may occupy before that side gives up parsing.
         */
        const val MAXIMUM_HEADER_BYTES = 64 * 1024
        /**
         * Sent by the processor itself when it holds a request that expects 100-continue.
         */
        val HTTP_CONTINUE = "HTTP/1.1 100 Continue\r\n\r\n".toByteArray()

        /**
         * Parses the head of a synthetic answer, including its blank line. It returns null when
         * there is no terminator or when parsing throws.
         */
        fun KLHTTPHeaderFromData(data: ByteArray): KLHTTPHeader? {
            val end = data.findFirst(KLNetworkUtils.HTTPDataDoubleCRLF) ?: return null
            return runCatching {
                KLHTTPHeader(data.copyOfRange(0, end + 4), true)
            }.getOrNull()
        }
    }
}
