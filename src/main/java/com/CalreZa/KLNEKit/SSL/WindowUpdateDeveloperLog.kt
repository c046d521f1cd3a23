/*
 * Describes an HTTP/2 WINDOW_UPDATE received from the client or server, giving the frame's stream
 * id and the increment the caller passed in.
 */
package com.CalreZa.KLNEKit.SSL

internal class WindowUpdateDeveloperLog(
    private val fromClient: Boolean,
    private val frame: HTTP2Middler.HTTP2Frame,
    private val increment: Long
) : () -> String {
    override fun invoke(): String =
        "HTTP/2 WINDOW_UPDATE from=${if (fromClient) "client" else "server"} stream=${frame.streamId} increment=$increment"
}
