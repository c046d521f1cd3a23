/*
 * Builds, on invoke, a message that root needs UDP to reach its server but its underlying proxy
 * carries none, so connections fail meanwhile.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

internal class UnderlyingProxyNoUdpLog(
    private val root: KLAdapterFactory,
) : () -> String {
    override fun invoke(): String =
        "Policy ${root.name} reaches its server over UDP, but underlying-proxy=" +
            "${root.underlyingProxyName} carries no UDP now; its connections fail until the " +
            "upstream does"
}
