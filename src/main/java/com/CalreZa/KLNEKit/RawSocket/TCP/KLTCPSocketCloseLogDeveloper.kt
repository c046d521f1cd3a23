/*
 * Builds a log message for released TCP resources from a reason and an optional error.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

internal class KLTCPSocketCloseLogDeveloper(
    private val error: Exception?,
    private val reason: String,
) : () -> String {
    override fun invoke(): String {
        // A null error gives an empty suffix.
        val suffix = error?.let {
            " error=${it.javaClass.simpleName}: ${it.message.orEmpty()}"
        }.orEmpty()
        return "TCP resources released reason=$reason$suffix"
    }
}
