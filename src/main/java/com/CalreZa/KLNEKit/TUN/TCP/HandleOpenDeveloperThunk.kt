/*
 * Builds, only when invoked, the developer log line for a newly opened lwIP TCP connection,
 * covering its id, generation, both endpoints and IP version.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class HandleOpenDeveloperThunk(
    private val connId: Int,
    private val generation: Int,
    private val srcAddr: String,
    private val srcPort: Int,
    private val dstAddr: String,
    private val dstPort: Int,
    private val ipVersion: Int,
) : () -> String {
    override fun invoke(): String {
        // For conn 7, gen 2, source a:5000, destination b:443 and version 4 this yields "lwIP TCP
        // open conn=7 gen=2 a:5000 -> b:443 v4".
        return buildString {
            append("lwIP TCP open conn=").append(connId)
            append(" gen=").append(generation)
            append(" ").append(srcAddr).append(":").append(srcPort)
            append(" -> ").append(dstAddr).append(":").append(dstPort)
            append(" v").append(ipVersion)
        }
    }
}
