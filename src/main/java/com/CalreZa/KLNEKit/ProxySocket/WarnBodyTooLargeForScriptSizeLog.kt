package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Network.KLHTTPHeader

/**
 * Warning message for `KLHTTPProxySocket.warnBodyTooLargeForScript`
 * with the captured `contentLength` Int and `request` header.
 */
internal class WarnBodyTooLargeForScriptSizeLog(
    private val contentLength: Int,
    private val request: KLHTTPHeader,
) : Function0<String> {
    override fun invoke(): String {
        // The path passes through boundedString with a 253 limit, the same bound used for hosts.
        return "Body script skipped: content length " +
            contentLength +
            " exceeds max size for " +
            KLLogManager.boundedString(request.path, 253)
    }
}
