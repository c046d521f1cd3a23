package com.CalreZa.KLNEKit.SSL

import ci.a_2

internal class ServerFrameFailureWarning(
    private val error: Exception
) : a_2 {
    /**
     * Gives the exception class and message; a null message prints as empty.
     */
    override fun invoke(): String =
        "HTTP/2 server frame processing failed: ${error::class.java.simpleName}: ${error.message.orEmpty()}"
}
