/*
 * Supplies a fixed body-script skip warning without the length and path that
 * WarnBodyTooLargeForScriptSizeLog includes.
 */
package com.CalreZa.KLNEKit.ProxySocket

/**
 * Static warning message for `KLHTTPProxySocket.warnBodyTooLargeForScript`.
 */
internal class WarnBodyTooLargeForScriptLog() : Function0<String> {
    override fun invoke(): String {
        return "Body script skipped: content length exceeds max size"
    }
}
