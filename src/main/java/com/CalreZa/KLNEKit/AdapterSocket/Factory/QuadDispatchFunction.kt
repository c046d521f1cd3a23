/*
 * Adapts four-argument callbacks to three resolvers by storing four values and a kind and
 * forwarding all eight values on each call. Kind 0 goes to KLAdapterFactory, kind 1 to
 * KLDaemonWeb's DNS callback, and any other kind to KLTunnel. Every call receives two booleans, a
 * list and a one-argument function. The stored values are cast per kind, so a mismatched kind
 * fails only when invoked.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Daemon.KLDaemonWeb
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class QuadDispatchFunction private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    /**
     * Fixes kind 2 and moves `factory` into `first`, which is why the else branch reads `second`,
     * `third` and `first` out of declaration order.
     */
    constructor(tunnel: KLTunnel, session: KLConnectSession, factory: KLAdapterFactory, name: String) :
        this(2, factory, tunnel, session, name)

    constructor(first: Any?, second: Serializable?, third: Serializable?, fourth: Any?, kind: Int) :
        this(kind, first, second, third, fourth)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        arg0: Any?, arg1: Any?, entryName: Any?, arg3: Any?
    ): Any? = when (kind) {
        0 -> KLAdapterFactory.resolveServerAddressCallback(
            first as KLAdapterFactory, second as kotlin.jvm.internal.z_2, third as AtomicBoolean, fourth as (Any?) -> Any?,
            arg0 as Boolean, arg1 as Boolean, entryName as List<*>, arg3 as (Any?) -> Any?
        )
        1 -> KLDaemonWeb.dnsCallback(
            first as kotlin.jvm.internal.u_2, second as kotlin.jvm.internal.u_2, third as AtomicReference<Any?>, fourth as CountDownLatch,
            arg0 as Boolean, arg1 as Boolean, entryName as List<*>, arg3 as (Any?) -> Any?
        )
        else -> KLTunnel.resolveSessionResultTask(
            second as KLTunnel, third as KLConnectSession, first as KLAdapterFactory, fourth as String,
            arg0 as Boolean, arg1 as Boolean, entryName as List<*>, arg3 as (Any?) -> Any?
        )
    }
}
