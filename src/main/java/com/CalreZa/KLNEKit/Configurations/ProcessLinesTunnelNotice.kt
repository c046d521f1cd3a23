/*
 * Supplies fixed text saying close-if-proxy-chain-missing=false is overridden: chains with a
 * missing hop are refused.
 */
package com.CalreZa.KLNEKit.Configurations

/** Notice that close-if-proxy-chain-missing=false is not followed. */
internal class ProcessLinesTunnelNotice : () -> String {
    override fun invoke(): String =
        "close-if-proxy-chain-missing=false is not followed: a chained proxy whose hop is missing is refused, never dialled directly"
}
