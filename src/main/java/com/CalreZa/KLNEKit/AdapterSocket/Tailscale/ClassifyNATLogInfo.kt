/*
 * Builds a deferred NAT classification log line; v6 is read through the shared Ref only when
 * invoked, so later writes show, and a null class prints as unknown.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import kotlin.jvm.internal.Ref

internal class ClassifyNATLogInfo(
    private val class4: String?,
    private val class6: Ref.ObjectRef<String?>,
    private val sock: KLTailscaleMagicSock
) : () -> String {
    override fun invoke(): String =
        "[Tailscale] NAT classification: v4=${class4 ?: "unknown"} v6=${class6.element ?: "unknown"}" +
                " mapped4=${sock.latencyMapped4.values} mapped6=${sock.latencyMapped6.values}"
}
