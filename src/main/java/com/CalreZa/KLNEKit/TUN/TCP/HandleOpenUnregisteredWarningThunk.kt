/*
 * Formats the warning for a TCP connection refused because its fake DNS destination is not
 * registered.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class HandleOpenUnregisteredWarningThunk(
    private val originalDestination: String,
) : () -> String {
    override fun invoke(): String {
        return "Reject lwIP TUN TCP connection to unregistered fake DNS destination " +
                originalDestination
    }
}
