/*
 * Passes each HTTP message through the proxy's rewrite stages: user scripts, header rules, URL
 * rewrite rules, configured body rewrites and mocks. Callers run the header stage first and then
 * the content stage once the body is buffered. Each stage returns a KLHTTPPipelineResult whose
 * action tells the caller to keep forwarding, answer locally, reject or abort. Script outcomes
 * from scriptExecutor go through two shared translators, one for header hooks and one for body
 * hooks. These translators change the passed header in place (status, Location, framing). The
 * hold-limit and has* queries tell the caller how much body to buffer before the content stage.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSJSON
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLHeaderRewriteManager
import com.CalreZa.KLNEKit.Manager.KLMockManager
import com.CalreZa.KLNEKit.Manager.KLURLRewriteManager
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord

import java.nio.charset.StandardCharsets

object KLHTTPPipeline {

    /**
     * Added as the Accept-Encoding value on requests whose response has a configured body rewrite,
     * so the server is offered only these codings.
     */
    const val BODY_REWRITE_ACCEPT_ENCODING = "gzip, deflate, identity"

    /**
     * Accepts an optional sign followed by digits only, e.g. "+302" or "-5". Spaces inside,
     * decimals and other notations fail.
     */
    private val SIGNED_DECIMAL = "[+-]?[0-9]+".toRegex()
    /**
     * Script-supplied status codes outside this range are discarded by scriptStatusCode, so a
     * script can never set a 1xx code.
     */
    internal val FINAL_STATUS_CODES = 200..599

    /**
     * Internal and mutable, so code in the same module can swap the Default executor. Every script
     * call in this object uses whichever instance is set at the time of the call.
     */
    internal var scriptExecutor: KLHTTPPipelineScriptExecutor = KLHTTPPipelineScriptExecutor.Default

    /**
     * The order is fixed: request script, header restructuring, URL rewrite, Accept-Encoding
     * preparation, then mock. A script that aborts or returns a synthetic answer stops processing
     * before any rule sees the request. Mocks are off unless the caller opts in.
     */
    fun processRequestHeader(
        header: KLHTTPHeader,
        proxyRecord: KLProxySocketRecord? = null,
        session: KLConnectSession? = null,
        mockEnabled: Boolean = false
    ): KLHTTPPipelineResult {
        var requestHeader = header

        // A null result means the script did not run, passed through or timed out. A Continue
        // result only swaps in the script's header.
        processRequestJSScript(requestHeader, session)?.let { result ->
            if (result.action != KLHTTPPipelineAction.Continue) return result
            result.modifiedHeader?.let { requestHeader = it }
        }

        // Header rules see the script's version of the header, and the URL rewrite lookup below
        // sees the restructured one.
        requestHeader = KLHeaderRewriteManager.restructHeader(requestHeader, proxyRecord)

        val rewrite = KLURLRewriteManager.getRewriteFor(requestHeader, proxyRecord)
        var requestedURL: String? = null

        if (rewrite != null) {
            val url = rewrite.matchedURL(requestHeader)
            when (rewrite.type) {
                // Map-remote only redirects the request when the target reports a changed
                // destination. Otherwise the flow continues as if no rewrite matched, but the
                // rewrite is still reported in the result.
                KLURLRewriteType.Header -> {
                    val target = rewrite.applyMapRemote(requestHeader, url)
                    if (target?.destinationChanged == true) {
                        requestedURL = target.absoluteURL
                    }
                }
                // Redirect and reject rule types answer locally with a Return action. The request
                // never goes upstream and mocks are not consulted.
                KLURLRewriteType.C302 -> return localAnswer(rewrite.handleHTTP302(url), rewrite, requestHeader)
                KLURLRewriteType.C307 -> return localAnswer(rewrite.handleHTTP307(url), rewrite, requestHeader)
                // Reject is the only local answer tagged with the Reject action instead of Return,
                // so callers can tell it apart from other local answers.
                KLURLRewriteType.Reject -> return KLHTTPPipelineResult(
                    KLHTTPPipelineAction.Reject,
                    KLHTTPAnswer.forRequest(rewrite.handleReject(), requestHeader.method),
                    null,
                    rewrite
                )
                KLURLRewriteType.Reject200 -> return localAnswer(rewrite.handleReject200(), rewrite, requestHeader)
                KLURLRewriteType.RejectImg -> return localAnswer(rewrite.handleRejectImg(), rewrite, requestHeader)
                KLURLRewriteType.RejectDict -> return localAnswer(rewrite.handleRejectDict(), rewrite, requestHeader)
                KLURLRewriteType.RejectArray -> return localAnswer(rewrite.handleRejectArray(), rewrite, requestHeader)
                KLURLRewriteType.RejectTinyGif -> return localAnswer(rewrite.handleRejectTinyGif(), rewrite, requestHeader)
                // An Unknown type changes nothing, yet the matched rewrite is still attached to
                // the returned result.
                KLURLRewriteType.Unknown -> {}
            }
        }

        // Runs before both Continue returns, so map-remote requests also get the Accept-Encoding
        // adjustment.
        prepareRequestHeaderForPotentialResponseBodyRewrite(requestHeader)

        // The final argument carries the new absolute URL. Mocks are skipped for map-remote
        // requests.
        if (requestedURL != null) {
            return KLHTTPPipelineResult(
                KLHTTPPipelineAction.Continue,
                requestHeader.toData(),
                requestHeader,
                rewrite,
                false,
                requestedURL
            )
        }

        if (mockEnabled) {
            // The mock bytes are returned as a complete answer with a null header, replacing the
            // upstream exchange.
            mockDataFor(requestHeader, proxyRecord)?.let {
                return KLHTTPPipelineResult(KLHTTPPipelineAction.Return, it, null, rewrite)
            }
        }

        return KLHTTPPipelineResult(KLHTTPPipelineAction.Continue, requestHeader.toData(), requestHeader, rewrite)
    }

    /**
     * Runs three body stages in order: the configured request body rewrite on the raw bytes, the
     * body script, and the before-send script. A stage whose action is not Continue ends the call
     * and is returned as is.
     */
    fun processRequestContent(
        header: KLHTTPHeader,
        bodyData: ByteArray,
        proxyRecord: KLProxySocketRecord? = null,
        session: KLConnectSession? = null,
        recordBody: Boolean = true
    ): KLHTTPPipelineResult {
        // A null result means no rule changed the body. recordBody is passed through as
        // shouldThrottle.
        val headerRewritten = KLBodyRewriteManager.applyRequestBodyRewrite(
            data = bodyData,
            header = header,
            record = proxyRecord,
            shouldThrottle = recordBody
        ) ?: bodyData
        // Scripts receive bytes that KLHTTPBodyCodec derives from the rule-rewritten body and the
        // header, not the raw wire bytes.
        val scriptInputBody = KLHTTPBodyCodec.decodedBodyForJS(headerRewritten, header)

        val body = processRequestBody(header, scriptInputBody, session)
        if (body.action != KLHTTPPipelineAction.Continue) return body
        noteScriptBodyChange(body, proxyRecord)

        val scriptHeader = body.modifiedHeader ?: header
        // If the body script did not modify the body, this yields the rule-rewritten bytes
        // unchanged. Otherwise it yields the script output and fixes the header's length and
        // encoding.
        val scriptBodyOutcome = scriptRequestBodyOutcome(body, scriptHeader, headerRewritten)
        // The before-send script receives the body script's output when that script modified the
        // body, and otherwise the codec-derived input.
        val beforeSend = processRequestBeforeSend(
            scriptHeader,
            if (body.bodyModified) scriptBodyOutcome else scriptInputBody,
            session
        )
        if (beforeSend.action != KLHTTPPipelineAction.Continue) return beforeSend
        noteScriptBodyChange(beforeSend, proxyRecord)

        val finalHeader = beforeSend.modifiedHeader ?: scriptHeader
        // When neither script modified the body, finalData falls back to the rule-rewritten bytes,
        // so unmodified bodies keep their wire form.
        val finalData = scriptRequestBodyOutcome(beforeSend, finalHeader, scriptBodyOutcome)
        // bodyModified compares against the original wire bytes. A rule change alone sets it,
        // while a rewrite that reproduces identical bytes does not.
        return KLHTTPPipelineResult(
            KLHTTPPipelineAction.Continue,
            finalData,
            finalHeader,
            bodyModified = !finalData.contentEquals(bodyData)
        )
    }

    /**
     * Unlike the request side, mocks are enabled by default here. Mocking happens after the
     * response script and the header rules.
     */
    fun processResponseHeader(
        header: KLHTTPHeader,
        requestHeader: KLHTTPHeader,
        proxyRecord: KLProxySocketRecord? = null,
        session: KLConnectSession? = null,
        mockEnabled: Boolean = true
    ): KLHTTPPipelineResult {
        var responseHeader = header
        // Response scripts receive both headers. The session is built from the request header when
        // none is given.
        val scriptResult = processResponseJSScript(responseHeader, requestHeader, session)
        if (scriptResult != null) {
            if (scriptResult.action != KLHTTPPipelineAction.Continue) return scriptResult
            scriptResult.modifiedHeader?.let { responseHeader = it }
        }
        // A script status that cannot carry a length forces an empty body. Otherwise a script body
        // is kept only if this response may have a body at all, e.g. never for HEAD or 304.
        val scriptBody = if (scriptResult?.scriptDropsBody == true) {
            ByteArray(0)
        } else {
            scriptResult
                ?.scriptBody
                ?.takeIf { responseCanHaveBody(responseHeader, requestHeader) }
        }
        val scriptDropsBody = scriptResult?.scriptDropsBody == true
        // Removing both framing headers leaves the response with no declared body.
        if (scriptDropsBody) {
            responseHeader.removeHeader("Content-Length")
            responseHeader.removeHeader("Transfer-Encoding")
        } else if (scriptBody != null) {
            // Strips encoding headers and sets Content-Length to the script body's size, because
            // that body replaces the upstream one unencoded.
            prepareHeaderForBodyData(responseHeader, scriptBody)
        }

        // Header rules run after the script and can override what it set.
        responseHeader = KLHeaderRewriteManager.restructHeader(responseHeader, requestHeader, proxyRecord)
        if (mockEnabled) {
            // A mock replaces the whole response. The final positional flag records whether a
            // response script produced a result.
            mockDataFor(requestHeader, proxyRecord)?.let {
                return KLHTTPPipelineResult(
                    KLHTTPPipelineAction.Return,
                    it,
                    null,
                    null,
                    false,
                    null,
                    false,
                    null,
                    false,
                    scriptResult != null
                )
            }
        }

        // scriptBody rides along so the caller can substitute it for the upstream body.
        return KLHTTPPipelineResult(
            KLHTTPPipelineAction.Continue,
            responseHeader.toData(),
            responseHeader,
            null,
            false,
            null,
            false,
            scriptBody,
            false,
            scriptResult != null,
            scriptRedirect = scriptResult?.scriptRedirect == true,
            scriptDropsBody = scriptDropsBody
        )
    }

    /**
     * The configured response rewrite is looked up by the request header but applied to the wire
     * body using the response header. Its output then feeds the response body script.
     */
    fun processResponseContent(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        wireBody: ByteArray,
        proxyRecord: KLProxySocketRecord? = null,
        session: KLConnectSession? = null,
        recordBody: Boolean = true
    ): KLHTTPPipelineResult {
        val configuredRewritten = KLBodyRewriteManager.getResponseBodyRewriteFor(requestHeader)
            ?.let {
                KLBodyRewriteManager.applyBodyRewrite(
                    rewrite = it,
                    data = wireBody,
                    header = responseHeader,
                    record = proxyRecord,
                    shouldThrottle = recordBody
                )
            } ?: wireBody
        // Scripts see bytes derived by the codec from the rule-rewritten body.
        val scriptInputBody = KLHTTPBodyCodec.decodedBodyForJS(configuredRewritten, responseHeader)
        val body = processResponseBody(requestHeader, responseHeader, scriptInputBody, session)
        if (body.action != KLHTTPPipelineAction.Continue) return body
        noteScriptBodyChange(body, proxyRecord)

        val header = body.modifiedHeader ?: responseHeader
        // Without a script modification, the rule-rewritten bytes are kept rather than the
        // codec-derived script input. A modification with null data becomes an empty body.
        val data = if (body.bodyModified) (body.data ?: ByteArray(0)) else configuredRewritten
        // When the script dropped the body, the translator has already removed the framing
        // headers, so no Content-Length is added back here.
        if (body.bodyModified && !body.scriptDropsBody) {
            prepareHeaderForBodyData(header, data)
        }
        // Flags a change when the script modified the body or the configured rewrite altered the
        // bytes.
        return KLHTTPPipelineResult(
            KLHTTPPipelineAction.Continue,
            data,
            header,
            bodyModified = body.bodyModified || !data.contentEquals(wireBody),
            scriptRedirect = body.scriptRedirect,
            scriptDropsBody = body.scriptDropsBody
        )
    }

    /**
     * Wraps rule-produced bytes through KLHTTPAnswer.forRequest with the request method. The
     * result has a Return action and no forwarded header.
     */
    private fun localAnswer(bodyData: ByteArray, rewrite: KLURLRewrite, requestHeader: KLHTTPHeader): KLHTTPPipelineResult {
        return KLHTTPPipelineResult(
            KLHTTPPipelineAction.Return,
            KLHTTPAnswer.forRequest(bodyData, requestHeader.method),
            null,
            rewrite
        )
    }

    /**
     * Returns null when the script did not run, passed through or timed out.
     */
    private fun processRequestJSScript(header: KLHTTPHeader, session: KLConnectSession?): KLHTTPPipelineResult? {
        return pipelineResultForScriptResult(
            scriptExecutor.executeRequest(header, sessionFor(header, session)),
            header
        )
    }

    /**
     * Always returns a result. A script that did not run yields Continue with the given body and
     * header.
     */
    fun processRequestBeforeSend(
        header: KLHTTPHeader,
        bodyData: ByteArray,
        session: KLConnectSession? = null
    ): KLHTTPPipelineResult {
        return pipelineResultForBodyScriptResult(
            scriptExecutor.executeRequestBeforeSend(header, bodyData, sessionFor(header, session)),
            header,
            bodyData
        )
    }

    fun processResponseBody(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        bodyData: ByteArray,
        session: KLConnectSession? = null
    ): KLHTTPPipelineResult {
        return pipelineResultForBodyScriptResult(
            scriptExecutor.executeResponseBody(requestHeader, responseHeader, bodyData, sessionFor(requestHeader, session)),
            responseHeader,
            bodyData
        )
    }

    fun processRequestBody(
        header: KLHTTPHeader,
        bodyData: ByteArray,
        session: KLConnectSession? = null
    ): KLHTTPPipelineResult {
        return pipelineResultForBodyScriptResult(
            scriptExecutor.executeRequestBody(header, bodyData, sessionFor(header, session)),
            header,
            bodyData
        )
    }

    private fun processResponseJSScript(responseHeader: KLHTTPHeader, requestHeader: KLHTTPHeader, session: KLConnectSession?): KLHTTPPipelineResult? {
        return pipelineResultForScriptResult(
            scriptExecutor.executeResponse(requestHeader, responseHeader, sessionFor(requestHeader, session)),
            responseHeader
        )
    }

    /**
     * Translates header-stage hook outcomes. A Modified request may short-circuit with a synthetic
     * answer built from a "response" map. A Modified response may be turned into a redirect by a
     * "url" string, with the status taken from "status" or defaulting to 302.
     */
    private fun pipelineResultForScriptResult(result: ScriptExecutionResult, fallbackHeader: KLHTTPHeader): KLHTTPPipelineResult? {
        if (!result.executed) return null
        return when (result.action) {
            KLSJSDoneAction.Passthrough,
            KLSJSDoneAction.Timeout -> null
            KLSJSDoneAction.Abort -> KLHTTPPipelineResult(KLHTTPPipelineAction.Abort, modifiedHeader = fallbackHeader)
            KLSJSDoneAction.Modified -> {
                if (!fallbackHeader.isResponse) {
                    result.result?.let { buildSyntheticResponseIfPresent(it, fallbackHeader) }?.let {
                        return KLHTTPPipelineResult(
                            KLHTTPPipelineAction.Return,
                            it,
                            fallbackHeader,
                            null,
                            false,
                            null,
                            false,
                            null,
                            true
                        )
                    }
                }
                // "url" only acts on responses. For requests it is read but has no effect.
                val redirectLocation = (result.result?.get("url") as? String)
                if (fallbackHeader.isResponse && redirectLocation != null) {
                    // Changes fallbackHeader in place: status, Location, zero Content-Length and
                    // Connection close.
                    redirectResponseHeader(fallbackHeader, redirectLocation, responseScriptStatus(result.result) ?: 302)
                }
                // A redirect without a script body yields an empty body, so the upstream body is
                // replaced instead of forwarded.
                val body = bodyFromScriptResult(result.result) ?: if (fallbackHeader.isResponse && redirectLocation != null) ByteArray(0) else null
                // Set when the script's status is one for which KLHTTPAnswer.carriesLength returns
                // false.
                val dropsBody = fallbackHeader.isResponse && scriptStatusDropsBody(result.result)
                // Script bodies are returned only for responses. For requests, only the possibly
                // changed header reaches the result.
                if (fallbackHeader.isResponse && body != null) {
                    KLHTTPPipelineResult(
                        KLHTTPPipelineAction.Continue,
                        fallbackHeader.toData(),
                        fallbackHeader,
                        scriptBody = body,
                        scriptRedirect = redirectLocation != null,
                        scriptDropsBody = dropsBody
                    )
                } else {
                    KLHTTPPipelineResult(
                        KLHTTPPipelineAction.Continue,
                        fallbackHeader.toData(),
                        fallbackHeader,
                        scriptRedirect = fallbackHeader.isResponse && redirectLocation != null,
                        scriptDropsBody = dropsBody
                    )
                }
            }
        }
    }

    /**
     * Translates body-stage hook outcomes and never returns null. A status that drops the body
     * wins over "url", and "url" wins over a plain "body" replacement. A script status is applied
     * only in the redirect case.
     */
    private fun pipelineResultForBodyScriptResult(
        result: ScriptExecutionResult,
        fallbackHeader: KLHTTPHeader,
        fallbackData: ByteArray
    ): KLHTTPPipelineResult {
        if (!result.executed) {
            return KLHTTPPipelineResult(KLHTTPPipelineAction.Continue, fallbackData, fallbackHeader)
        }
        return when (result.action) {
            KLSJSDoneAction.Abort -> KLHTTPPipelineResult(KLHTTPPipelineAction.Abort, modifiedHeader = fallbackHeader)
            KLSJSDoneAction.Passthrough,
            KLSJSDoneAction.Timeout -> KLHTTPPipelineResult(KLHTTPPipelineAction.Continue, fallbackData, fallbackHeader)
            KLSJSDoneAction.Modified -> {
                if (!fallbackHeader.isResponse) {
                    result.result?.let { buildSyntheticResponseIfPresent(it, fallbackHeader) }?.let {
                        return KLHTTPPipelineResult(
                            KLHTTPPipelineAction.Return,
                            it,
                            fallbackHeader,
                            null,
                            false,
                            null,
                            false,
                            null,
                            true
                        )
                    }
                }
                // The body becomes empty. scriptChangedBody is set only if there was data to lose.
                if (fallbackHeader.isResponse && scriptStatusDropsBody(result.result)) {
                    fallbackHeader.removeHeader("Content-Length")
                    fallbackHeader.removeHeader("Transfer-Encoding")
                    return KLHTTPPipelineResult(
                        KLHTTPPipelineAction.Continue,
                        ByteArray(0),
                        fallbackHeader,
                        bodyModified = true,
                        scriptChangedBody = fallbackData.isNotEmpty(),
                        scriptRedirect = result.result?.get("url") is String,
                        scriptDropsBody = true
                    )
                }
                // Redirects apply only to responses. For requests, "url" is ignored in this stage.
                val redirect = fallbackHeader.isResponse && result.result?.get("url") is String
                if (redirect) {
                    val status = responseScriptStatus(result.result) ?: 302
                    redirectResponseHeader(fallbackHeader, result.result?.get("url") as String, status)
                    val scriptBody = bodyFromScriptResult(result.result)
                    val body = scriptBody ?: ByteArray(0)
                    // Set after redirectResponseHeader zeroed the length, so it matches the script
                    // body, e.g. 5 bytes gives Content-Length 5.
                    fallbackHeader.contentLength = body.size
                    return KLHTTPPipelineResult(
                        KLHTTPPipelineAction.Continue,
                        body,
                        fallbackHeader,
                        bodyModified = true,
                        scriptChangedBody = scriptBody != null && !scriptBody.contentEquals(fallbackData),
                        scriptRedirect = true
                    )
                }
                // Without a "body" key, the input is kept, bodyModified stays false and the header
                // is left untouched.
                val scriptBody = bodyFromScriptResult(result.result)
                val body = scriptBody
                    ?: fallbackData
                // A script that returns identical bytes marks the body modified but not changed,
                // so the proxy record is not flagged.
                val changed = scriptBody != null && !scriptBody.contentEquals(fallbackData)
                if (scriptBody != null) {
                    fallbackHeader.contentLength = body.size
                }
                KLHTTPPipelineResult(
                    KLHTTPPipelineAction.Continue,
                    body,
                    fallbackHeader,
                    bodyModified = scriptBody != null,
                    scriptChangedBody = changed
                )
            }
        }
    }

    /**
     * Converts a script's "body" output. Bytes are kept as they are and strings become UTF-8. Maps
     * and lists become their JSON text via gson, e.g. the list ["x"] becomes the text ["x"].
     * Anything else uses toString.
     */
    private fun bodyFromScriptResult(outputs: Map<String, Any?>?): ByteArray? {
        return when (val body = outputs?.get("body")) {
            null -> null
            is ByteArray -> body
            is String -> body.toByteArray(StandardCharsets.UTF_8)
            is Map<*, *>, is List<*> -> KLSJSJSON.gson.toJson(body).toByteArray(StandardCharsets.UTF_8)
            else -> body.toString().toByteArray(StandardCharsets.UTF_8)
        }
    }

    /**
     * Returns wireBody and leaves the header untouched when the result did not modify the body.
     * Otherwise it returns the result data, or an empty body if that is null, and sets the
     * header's length to match.
     */
    fun scriptRequestBodyOutcome(
        result: KLHTTPPipelineResult,
        header: KLHTTPHeader,
        wireBody: ByteArray
    ): ByteArray {
        if (!result.bodyModified) return wireBody
        val data = result.data ?: ByteArray(0)
        prepareHeaderForBodyData(header, data)
        return data
    }

    /**
     * Without a caller session, builds a fresh TCP session from the header's host, port and path
     * on every call, so each query below receives its own instance.
     */
    private fun sessionFor(header: KLHTTPHeader, session: KLConnectSession?): KLConnectSession {
        return session ?: KLConnectSession().apply {
            transport = KLSessionTransport.TCP
            host = header.host
            port = header.port
            url = header.path
            httpHeader = header
        }
    }

    /**
     * HEAD responses never have a body, nor do statuses 1xx, 204, 205 and 304. A missing code
     * counts as 0, which allows a body.
     */
    fun responseCanHaveBody(response: KLHTTPHeader, request: KLHTTPHeader): Boolean {
        if (request.method.equals("HEAD", ignoreCase = true)) return false
        val status = response.code ?: 0
        return status !in 100..199 && status != 204 && status != 205 && status != 304
    }

    /**
     * Applies only to requests with a configured response body rewrite. Note that add takes the
     * value first and the name second.
     */
    fun prepareRequestHeaderForPotentialResponseBodyRewrite(header: KLHTTPHeader) {
        if (header.isResponse) return
        if (KLBodyRewriteManager.getResponseBodyRewriteFor(header) == null) return

        header.add(BODY_REWRITE_ACCEPT_ENCODING, "Accept-Encoding")
    }

    /**
     * Assembles a raw HTTP/1.1 message. Any script-given Content-Length is dropped and recomputed
     * from the body, and text/plain is added when no Content-Type was given.
     */
    private fun syntheticResponse(status: Int, headers: List<Pair<String, String>>, body: Any?): ByteArray {
        val builder = StringBuilder()
            .append("HTTP/1.1 ")
            .append(status)
            .append(' ')
            .append(reasonPhrase(status))
            .append("\r\n")
        var hasContentType = false
        // Names and values are written verbatim. A list value produces one header line per string.
        headers.forEach { (name, value) ->
            if (!name.equals("Content-Length", ignoreCase = true)) {
                builder.append(name)
                    .append(": ")
                    .append(value)
                    .append("\r\n")
                if (name.equals("Content-Type", ignoreCase = true)) {
                    hasContentType = true
                }
            }
        }
        if (!hasContentType) {
            builder.append("Content-Type: text/plain\r\n")
        }
        // Unlike bodyFromScriptResult, maps, lists and numbers produce an empty body here.
        val data = when (body) {
            is String -> body.toByteArray(StandardCharsets.UTF_8)
            is ByteArray -> body
            else -> ByteArray(0)
        }
        // A body "hi" gives "Content-Length: 2" and then the blank line followed by the 2 bytes.
        builder.append("Content-Length: ").append(data.size).append("\r\n\r\n")
        return builder.toString().toByteArray(StandardCharsets.UTF_8) + data
    }

    /**
     * Mocks are matched by a URL built with https or http according to isSSL. Returns null when no
     * mock applies.
     */
    fun mockDataFor(requestHeader: KLHTTPHeader, proxyRecord: KLProxySocketRecord? = null): ByteArray? {
        val result = KLMockManager.getMockDataFor(
            KLHTTPMatchURL.matchingHeader(requestHeader, if (requestHeader.isSSL) "https" else "http"),
            proxyRecord
        ) ?: return null
        return KLHTTPAnswer.forRequest(result, requestHeader.method)
    }

    /**
     * Returns null unless the script output holds a "response" map. A missing or invalid status
     * becomes 200, and header values that are neither strings nor lists are skipped, as are
     * non-string list entries.
     */
    private fun buildSyntheticResponseIfPresent(outputs: Map<String, Any?>, fallbackHeader: KLHTTPHeader): ByteArray? {
        val response = outputs["response"] as? Map<*, *> ?: return null
        val status = scriptResponseStatusCode(response["status"])
        val headers = (response["headers"] as? Map<*, *>)?.flatMap { (key, value) ->
            when (value) {
                is String -> listOf(key.toString() to value)
                is List<*> -> value.filterIsInstance<String>().map { key.toString() to it }
                else -> emptyList()
            }
        } ?: emptyList()
        return syntheticResponse(status, headers, response["body"])
            .let { KLHTTPAnswer.forRequest(it, fallbackHeader.method) }
    }

    /**
     * Missing, malformed or out-of-range values become 200, e.g. "abc" or 101 both become 200.
     */
    internal fun scriptResponseStatusCode(value: Any?): Int {
        return scriptStatusCode(value) ?: 200
    }

    internal fun responseScriptStatus(outputs: Map<String, Any?>?): Int? {
        return scriptStatusCode(outputs?.get("status"))
    }

    /**
     * False when the script gave no valid final status.
     */
    internal fun scriptStatusDropsBody(outputs: Map<String, Any?>?): Boolean {
        val status = responseScriptStatus(outputs)
        return status != null && !KLHTTPAnswer.carriesLength(status)
    }

    /**
     * Numbers are truncated by toInt, e.g. 302.9 becomes 302. Strings are trimmed and must be
     * plain decimal within Int range, so " 404 " gives 404 and "1e3" gives null. Results outside
     * 200..599, such as 99, become null.
     */
    internal fun scriptStatusCode(value: Any?): Int? {
        val candidate = when (value) {
            is Number -> value.toInt()
            is String -> {
                val trimmed = value.trim { it.isWhitespaceOrNewline() }
                if (trimmed.matches(SIGNED_DECIMAL)) {
                    // Parsing as Long and range-checking keeps a value like "9999999999" from
                    // wrapping into a bogus Int. It yields null instead.
                    trimmed.toLongOrNull()
                        ?.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }
                        ?.toInt()
                } else {
                    null
                }
            }
            else -> null
        }
        return candidate?.takeIf { it in FINAL_STATUS_CODES }
    }

    /**
     * Treats tab through carriage return, the next-line character and the Unicode space, line and
     * paragraph separator categories as trimmable. The no-break space is included.
     */
    private fun Char.isWhitespaceOrNewline(): Boolean {
        if (this in '\t'..'\r' || this == '\u0085') return true
        return when (Character.getType(this)) {
            Character.SPACE_SEPARATOR.toInt(),
            Character.LINE_SEPARATOR.toInt(),
            Character.PARAGRAPH_SEPARATOR.toInt() -> true
            else -> false
        }
    }

    /**
     * Only ever sets the flag, never clears it. A null record is ignored.
     */
    fun noteScriptBodyChange(result: KLHTTPPipelineResult, proxyRecord: KLProxySocketRecord?) {
        if (result.scriptChangedBody) {
            proxyRecord?.bodyModified = true
        }
    }

    /**
     * Standard reason phrases. Unlisted codes give an empty string, e.g. status 299 yields the
     * status line "HTTP/1.1 299 " with a trailing space.
     */
    internal fun reasonPhrase(status: Int): String {
        return when (status) {
            100 -> "Continue"
            101 -> "Switching Protocols"
            102 -> "Processing"
            103 -> "Early Hints"
            200 -> "OK"
            201 -> "Created"
            202 -> "Accepted"
            203 -> "Non-Authoritative Information"
            204 -> "No Content"
            205 -> "Reset Content"
            206 -> "Partial Content"
            207 -> "Multi-Status"
            208 -> "Already Reported"
            226 -> "IM Used"
            300 -> "Multiple Choices"
            301 -> "Moved Permanently"
            302 -> "Found"
            303 -> "See Other"
            304 -> "Not Modified"
            305 -> "Use Proxy"
            307 -> "Temporary Redirect"
            308 -> "Permanent Redirect"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            402 -> "Payment Required"
            403 -> "Forbidden"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            406 -> "Not Acceptable"
            407 -> "Proxy Authentication Required"
            408 -> "Request Timeout"
            409 -> "Conflict"
            410 -> "Gone"
            411 -> "Length Required"
            412 -> "Precondition Failed"
            413 -> "Content Too Large"
            414 -> "URI Too Long"
            415 -> "Unsupported Media Type"
            416 -> "Range Not Satisfiable"
            417 -> "Expectation Failed"
            421 -> "Misdirected Request"
            422 -> "Unprocessable Content"
            423 -> "Locked"
            424 -> "Failed Dependency"
            425 -> "Too Early"
            426 -> "Upgrade Required"
            428 -> "Precondition Required"
            429 -> "Too Many Requests"
            431 -> "Request Header Fields Too Large"
            451 -> "Unavailable For Legal Reasons"
            500 -> "Internal Server Error"
            501 -> "Not Implemented"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            504 -> "Gateway Timeout"
            505 -> "HTTP Version Not Supported"
            506 -> "Variant Also Negotiates"
            507 -> "Insufficient Storage"
            508 -> "Loop Detected"
            510 -> "Not Extended"
            511 -> "Network Authentication Required"
            else -> ""
        }
    }

    /**
     * These queries delegate to the executor, supplying a session built from the header when none
     * is given.
     */
    fun hasResponseBodyHook(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession? = null
    ): Boolean {
        return scriptExecutor.hasResponseBodyHook(requestHeader, responseHeader, sessionFor(requestHeader, session))
    }

    fun hasRequestBodyScript(header: KLHTTPHeader, session: KLConnectSession? = null): Boolean {
        return scriptExecutor.hasRequestBodyScript(header, sessionFor(header, session))
    }

    fun hasRequestBodyHook(header: KLHTTPHeader, session: KLConnectSession? = null): Boolean {
        return scriptExecutor.hasRequestBodyHook(header, sessionFor(header, session))
    }

    fun hasBodyRequiredBeforeSendScript(header: KLHTTPHeader, session: KLConnectSession? = null): Boolean {
        return scriptExecutor.hasBodyRequiredBeforeSendScript(header, sessionFor(header, session))
    }

    /**
     * Returns 0 without a request body hook. Otherwise the limit is never below
     * KLBodyRewriteManager.maxSize, even if the script asks for less.
     */
    fun requestBodyScriptHoldLimit(header: KLHTTPHeader, session: KLConnectSession? = null): Int {
        if (!hasRequestBodyHook(header, session)) return 0
        return maxOf(
            KLBodyRewriteManager.maxSize,
            scriptExecutor.requestBodyScriptLimit(header, sessionFor(header, session))
        )
    }

    /**
     * A configured rule forces a limit of at least 1, e.g. with maxSize 0, a rule present and a
     * script limit of 0, the result is 1. The script limit is consulted even when no rule exists.
     */
    fun requestBodyHoldLimit(header: KLHTTPHeader, session: KLConnectSession? = null): Int {
        val configured = if (KLBodyRewriteManager.getRequestBodyRewriteFor(header) != null) {
            maxOf(KLBodyRewriteManager.maxSize, 1)
        } else {
            0
        }
        return maxOf(
            configured,
            scriptExecutor.requestBodyScriptLimit(header, sessionFor(header, session))
        )
    }

    fun responseBodyScriptHoldLimit(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession? = null
    ): Int {
        // Mirrors the request variant: 0 without a response body hook, otherwise at least maxSize.
        if (!hasResponseBodyHook(requestHeader, responseHeader, session)) return 0
        return maxOf(
            KLBodyRewriteManager.maxSize,
            scriptExecutor.responseBodyScriptLimit(requestHeader, responseHeader, sessionFor(requestHeader, session))
        )
    }

    fun responseBodyHoldLimit(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession? = null
    ): Int {
        // Like the request variant, but the rule lookup uses the request header.
        val configured = if (KLBodyRewriteManager.getResponseBodyRewriteFor(requestHeader) != null) {
            maxOf(KLBodyRewriteManager.maxSize, 1)
        } else {
            0
        }
        return maxOf(
            configured,
            scriptExecutor.responseBodyScriptLimit(requestHeader, responseHeader, sessionFor(requestHeader, session))
        )
    }

    /**
     * The new body is sent as plain bytes, so chunking and content coding are removed and the
     * length is set to the body size.
     */
    fun prepareHeaderForBodyData(header: KLHTTPHeader, body: ByteArray) {
        header.removeHeader("Transfer-Encoding")
        header.removeHeader("Content-Encoding")
        header.contentLength = body.size
    }

    /**
     * Order matters: the length is zeroed after the framing headers are stripped. Body-stage
     * callers overwrite it later with the script body's size.
     */
    fun redirectResponseHeader(header: KLHTTPHeader, url: String, status: Int = 302) {
        replaceStatusCode(header, status)
        header.add(url, "Location")
        header.removeHeader("Transfer-Encoding")
        header.removeHeader("Content-Encoding")
        header.contentLength = 0
        header.add("close", "Connection")
    }

    /**
     * Does nothing when the code already matches, so the existing reason phrase is kept. Otherwise
     * the phrase comes from reasonPhrase and may be empty.
     */
    fun replaceStatusCode(header: KLHTTPHeader, status: Int) {
        if (header.code == status) return
        header.code = status
        header.status = reasonPhrase(status)
    }
}
