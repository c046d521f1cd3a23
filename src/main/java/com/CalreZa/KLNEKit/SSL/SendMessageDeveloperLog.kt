/*
 * Describes HTTP/2 DATA queued toward the server or client, giving the message's stream id and
 * body length in bytes.
 */
package com.CalreZa.KLNEKit.SSL

internal class SendMessageDeveloperLog(
    private val toRemote: Boolean,
    private val message: HTTP2Middler.HTTP2Message
) : () -> String {
    override fun invoke(): String =
        "HTTP/2 queue DATA to=${if (toRemote) "server" else "client"} stream=${message.streamId} bytes=${message.body.size}"
}
