/*
 * Wraps a prebuilt notify message as a lazy supplier that returns it unchanged.
 */
package com.CalreZa.KLNEKit.ProxySocket

/**
 * Notify message for `KLHTTPProxySocket.followMapRemoteTarget`.
 */
internal class FollowMapRemoteTargetLog(
    private val message: String,
) : Function0<String> {
    override fun invoke(): String {
        return message
    }
}
