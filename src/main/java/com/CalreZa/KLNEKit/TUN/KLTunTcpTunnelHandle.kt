/*
 * Pairs an optional KLTunnel with open and close actions; each call simply runs its block.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.Tunnel.KLTunnel

class KLTunTcpTunnelHandle(
    val tunnel: KLTunnel?,
    private val openBlock: () -> Unit,
    private val closeBlock: () -> Unit
) {
    fun open() {
        openBlock()
    }

    fun close() {
        closeBlock()
    }
}
