/*
 * Supplies a fixed body-rewrite skip warning, the detail-free counterpart of
 * WarnBodyTooLargeToHoldSizeLog.
 */
package com.CalreZa.KLNEKit.ProxySocket

/**
 * Static warning message for `KLHTTPProxySocket.warnBodyTooLargeToHold`.
 */
internal class WarnBodyTooLargeToHoldLog() : Function0<String> {
    override fun invoke(): String {
        return "BodyRewrite skipped: content length exceeds max size"
    }
}
