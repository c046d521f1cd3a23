/*
 * Builds an HTTP/2 server frame failure warning from the exception's class name and message, using
 * an empty message when there is none.
 */
package com.CalreZa.KLNEKit.SSL

internal class ServerFrameFailureWarning(
    private val error: Exception
) : () -> String {
    override fun invoke(): String =
        "HTTP/2 server frame processing failed: ${error::class.java.simpleName}: ${error.message.orEmpty()}"
}
