/*
 * Formats a dial-failure warning; a null error message prints as null.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelCloseAfterDialFailureLogWarning1(
    private val error: Throwable
) : () -> String {

    override operator fun invoke(): String =
        "Inbound could not answer a dial failure: ${error.message}"
}
