/*
 * Formats the warning for a TCP connection refused because it targets the fake DNS DoT endpoint
 * and port.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class HandleOpenFakeDnsWarningThunk(
    private val originalDestination: String,
    private val dstPort: Int,
) : () -> String {
    override fun invoke(): String {
        return "Reject lwIP TUN TCP connection to fake DNS DoT endpoint " +
                "$originalDestination:$dstPort"
    }
}
