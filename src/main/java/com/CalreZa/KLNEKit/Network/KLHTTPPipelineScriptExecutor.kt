/*
 * Defines the points where an HTTP pipeline can hand request and response heads and bodies to
 * scripts, each with a no-script fallback. Every execute default returns a result built from
 * false, Passthrough and null, every has check defaults to false, and the two limit defaults are
 * derived from the hook checks. Default routes all eleven members to the shared script manager and
 * always passes the request header's isSSL, so response-side lookups and limits are chosen by the
 * request rather than by the response head.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult

/**
 * HTTP 流水线脚本执行器
 */
interface KLHTTPPipelineScriptExecutor {
    fun executeRequest(header: KLHTTPHeader, session: KLConnectSession): ScriptExecutionResult {
        return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
    }

    fun executeRequestBeforeSend(header: KLHTTPHeader, bodyData: ByteArray, session: KLConnectSession): ScriptExecutionResult {
        return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
    }

    fun executeRequestBody(header: KLHTTPHeader, bodyData: ByteArray, session: KLConnectSession): ScriptExecutionResult {
        return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
    }

    fun hasRequestBodyHook(requestHeader: KLHTTPHeader, session: KLConnectSession): Boolean = false

    fun hasRequestBodyScript(requestHeader: KLHTTPHeader, session: KLConnectSession): Boolean = false

    fun hasBodyRequiredBeforeSendScript(requestHeader: KLHTTPHeader, session: KLConnectSession): Boolean = false

    fun executeResponse(requestHeader: KLHTTPHeader, responseHeader: KLHTTPHeader, session: KLConnectSession): ScriptExecutionResult {
        return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
    }

    fun hasResponseBodyHook(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession
    ): Boolean = false

    fun executeResponseBody(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        bodyData: ByteArray,
        session: KLConnectSession
    ): ScriptExecutionResult {
        return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
    }

    /**
     * With no request body hook the limit is 0, and with one it is Int.MAX_VALUE, so an
     * implementer who overrides only hasRequestBodyHook gets an unbounded limit; a finite cap
     * needs this member overridden too.
     */
    fun requestBodyScriptLimit(requestHeader: KLHTTPHeader, session: KLConnectSession): Int =
        if (hasRequestBodyHook(requestHeader, session)) Int.MAX_VALUE else 0

    /**
     * Same rule as the request side, keyed on hasResponseBodyHook with both headers.
     */
    fun responseBodyScriptLimit(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession
    ): Int =
        if (hasResponseBodyHook(requestHeader, responseHeader, session)) Int.MAX_VALUE else 0

    /**
     * Holds no state of its own; each answer depends on what KLSJSScriptManager.shared returns at
     * call time.
     */
    object Default : KLHTTPPipelineScriptExecutor {
        override fun executeRequest(header: KLHTTPHeader, session: KLConnectSession): ScriptExecutionResult {
            // Only the header, the session and the header's isSSL vary per call; the third
            // argument is always null here.
            return KLSJSScriptManager.shared.executeHTTPRequestScriptSyncForHeader(
                header,
                session,
                null,
                header.isSSL
            )
        }

        override fun executeRequestBeforeSend(header: KLHTTPHeader, bodyData: ByteArray, session: KLConnectSession): ScriptExecutionResult {
            return KLSJSScriptManager.shared.executeHTTPRequestBeforeSendScriptSyncForHeader(
                header,
                bodyData,
                session,
                header.isSSL
            )
        }

        override fun executeRequestBody(header: KLHTTPHeader, bodyData: ByteArray, session: KLConnectSession): ScriptExecutionResult {
            // Unlike executeRequestBeforeSend above, this manager call takes the session before
            // bodyData, so argument order must follow each manager method when editing.
            return KLSJSScriptManager.shared.executeHTTPRequestBodyScriptSyncForHeader(
                header,
                session,
                bodyData,
                header.isSSL
            )
        }

        override fun hasRequestBodyHook(requestHeader: KLHTTPHeader, session: KLConnectSession): Boolean {
            // The session parameter is not consulted by this or the other two has checks; the
            // answer depends only on the request header and its isSSL.
            return KLSJSScriptManager.shared.hasHTTPRequestBodyScriptForRequestHeader(requestHeader, requestHeader.isSSL)
        }

        override fun hasRequestBodyScript(requestHeader: KLHTTPHeader, session: KLConnectSession): Boolean {
            return KLSJSScriptManager.shared.hasBodyReadingHTTPRequestScriptForRequestHeader(
                requestHeader,
                requestHeader.isSSL
            )
        }

        override fun hasBodyRequiredBeforeSendScript(requestHeader: KLHTTPHeader, session: KLConnectSession): Boolean {
            return KLSJSScriptManager.shared.hasBodyRequiredBeforeSendScriptForRequestHeader(requestHeader, requestHeader.isSSL)
        }

        override fun executeResponse(requestHeader: KLHTTPHeader, responseHeader: KLHTTPHeader, session: KLConnectSession): ScriptExecutionResult {
            return KLSJSScriptManager.shared.executeHTTPResponseScriptSyncForRequestHeader(
                requestHeader,
                responseHeader,
                session,
                null,
                requestHeader.isSSL
            )
        }

        override fun hasResponseBodyHook(
            requestHeader: KLHTTPHeader,
            responseHeader: KLHTTPHeader,
            session: KLConnectSession
        ): Boolean {
            // Only the request header reaches the manager, so responseHeader has no effect on
            // whether the response body is handed to scripts.
            return KLSJSScriptManager.shared.hasHTTPResponseBodyScriptForRequestHeader(
                requestHeader,
                requestHeader.isSSL
            )
        }

        override fun executeResponseBody(
            requestHeader: KLHTTPHeader,
            responseHeader: KLHTTPHeader,
            bodyData: ByteArray,
            session: KLConnectSession
        ): ScriptExecutionResult {
            return KLSJSScriptManager.shared.executeHTTPResponseBodyScriptSyncForRequestHeader(
                requestHeader,
                responseHeader,
                session,
                bodyData,
                requestHeader.isSSL
            )
        }

        override fun requestBodyScriptLimit(requestHeader: KLHTTPHeader, session: KLConnectSession): Int {
            // Overrides the hook-based default: the size comes straight from the manager, so it
            // need not be 0 or Int.MAX_VALUE.
            return KLSJSScriptManager.shared.bodySizeLimitForHTTPRequestBodyScriptsForRequestHeader(
                requestHeader,
                requestHeader.isSSL
            )
        }

        override fun responseBodyScriptLimit(
            requestHeader: KLHTTPHeader,
            responseHeader: KLHTTPHeader,
            session: KLConnectSession
        ): Int {
            // As on the request side, responseHeader and session are unused and the value is the
            // manager's own.
            return KLSJSScriptManager.shared.bodySizeLimitForHTTPResponseBodyScriptsForRequestHeader(
                requestHeader,
                requestHeader.isSSL
            )
        }
    }
}
