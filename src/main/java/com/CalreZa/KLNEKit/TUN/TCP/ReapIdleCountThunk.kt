/*
 * Formats the summary logged before idle TCP entries are reaped: how many, the active count and
 * whether reaping is aggressive.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class ReapIdleCountThunk(
    private val toReap: List<*>,
    private val activeCount: Int,
    private val aggressive: Boolean,
) : () -> String {
    override fun invoke(): String {
        return "lwIP reaping ${toReap.size} idle TCP entries " +
                "(active=$activeCount aggressive=$aggressive)"
    }
}
