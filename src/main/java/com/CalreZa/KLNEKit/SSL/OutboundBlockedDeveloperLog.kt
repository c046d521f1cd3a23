/*
 * Describes HTTP/2 DATA that is blocked toward server or client, giving stream, remaining bytes
 * and the connection and stream windows.
 */
package com.CalreZa.KLNEKit.SSL

import ci.a_2

internal class OutboundBlockedDeveloperLog(
    private val toRemote: Boolean,
    private val pending: HTTP2Middler.PendingData,
    private val remaining: Int,
    private val outbound: HTTP2Middler.OutboundFlowState
) : a_2 {
    /**
     * The windows are read from the outbound state when the text is built, not when this object is
     * created.
     */
    override fun invoke(): String =
        "HTTP/2 DATA blocked to=${if (toRemote) "server" else "client"} stream=${pending.streamId} remaining=$remaining connectionWindow=${outbound.connectionWindow} streamWindow=${outbound.streamWindow(pending.streamId)}"
}
