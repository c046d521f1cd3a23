package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Network.KLHTTPHeader

/**
 * Warning message for `KLHTTPProxySocket.warnBodyTooLargeToHold` with
 * the captured `contentLength` Int and `request` header reference.
 */
internal class WarnBodyTooLargeToHoldSizeLog(
    private val contentLength: Int,
    private val request: KLHTTPHeader,
) : Function0<String> {
    /**
     * Same format as the script warning but tagged BodyRewrite; the path is bounded at 253 through
     * boundedString.
     */
    override fun invoke(): String {
        return "BodyRewrite skipped: content length " +
            contentLength +
            " exceeds max size for " +
            KLLogManager.boundedString(request.path, 253)
    }
}
