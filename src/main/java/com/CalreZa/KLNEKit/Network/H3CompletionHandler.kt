/*
 * Adapts a connect result, a success flag plus an optional error, into a call on
 * KLXHTTPH3Transport: variant 0 reports the downstream side, and any other variant the upstream
 * side.
 */
package com.CalreZa.KLNEKit.Network

import kotlin.jvm.internal.u_2

class H3CompletionHandler(
    val transport: KLXHTTPH3Transport,
    val state: u_2?,
    val handler: DeferredCallback?,
    val variant:Int
) : (Boolean, Exception?) -> Any? {
    override fun invoke(p1: Boolean, p2: Exception?): Any? {
        return when(variant){
            0 -> {
                KLXHTTPH3Transport.onDownstreamConnectResult(transport, state, handler, p1, p2)
            }
            else ->{
                KLXHTTPH3Transport.onUpstreamConnectResult(transport, state, handler, p1, p2)
            }
        }

    }
}
