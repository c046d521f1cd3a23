/*
 * Makes a socket that resolves its target and asks the network protect manager to protect it
 * before connecting. Both connect overloads end in the timeout version, and a refused protection
 * throws before any connection is attempted.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH

import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * 在 [connect] 时先解析目标地址、登记解析结果，再对 socket 做保护后才真正连接；
 * 保护被拒绝时抛出 `KLProtectRefusedException`。
 */
internal class KLSSHProtectedSocket : java.net.Socket() {
    override fun connect(endpoint: java.net.SocketAddress) {
        // Passing 0 gives java.net.Socket's no-timeout behaviour.
        connect(endpoint, 0)
    }

    override fun connect(endpoint: java.net.SocketAddress, timeout: Int) {
        // Resolving first lets the registration, the protect call and super.connect all use the
        // same concrete address.
        val resolved = resolveEndpoint(endpoint)
        val inet = resolved as? java.net.InetSocketAddress
        val addr = inet?.address
        if (inet != null && addr != null) {
            com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor.registerResolution(
                inet.hostString,
                listOf(addr)
            )
        }
        // With no address (a non-inet endpoint or a failed lookup), the address-less protect
        // variant is used.
        val protected = if (addr != null) {
            com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager.protect(this, addr)
        } else {
            com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager.protect(this)
        }
        if (!protected) {
            throw com.CalreZa.KLNEKit.Manager.KLProtectRefusedException("SSH")
        }
        super.connect(resolved, timeout)
    }

    /**
     * 未解析的地址在这里解析并选出首选地址；解析失败时原值返回，交给 super.connect 处理。
     */
    private fun resolveEndpoint(endpoint: java.net.SocketAddress): java.net.SocketAddress {
        val inet = endpoint as? java.net.InetSocketAddress ?: return endpoint
        if (!inet.isUnresolved) return inet
        // runCatching swallows lookup errors, so an unresolvable host stays unresolved and
        // super.connect reports the failure.
        val ip = runCatching {
            val candidates = InetAddress.getAllByName(inet.hostString)
            com.CalreZa.KLNEKit.Utils.KLNetworkUtils.preferredAddress(candidates.asList())
        }.getOrNull()
        return if (ip != null) InetSocketAddress(ip, inet.port) else inet
    }
}
