/*
 * Packs the arguments of one of two deferred calls into a no-argument function object, so the call
 * can be handed on and run later through invoke. Each of the two public constructors fixes kind
 * and maps its own parameters onto the shared port, secure and argument slots, which invoke casts
 * back.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import java.io.Serializable
import kotlin.jvm.internal.u_2

/**
 * 延迟调用：按 kind 把保存的参数转交给 KLTailscaleControlClient
 * 或 KLMultiplexConnection 的对应方法。
 */
class DeferredInvocation private constructor(
    private val kind: Int,
    private val target: Any,
    private val port: Int,
    private val secure: Boolean,
    private val argument: Serializable
) : () -> Any? {

    constructor(
        client: KLTailscaleControlClient,
        nodePublicKey: String,
        port: Int,
        secure: Boolean
    ) : this(KIND_KEY, client, port, secure, nodePublicKey)

    constructor(
        session: KLMultiplexConnection,
        streamId: Int,
        keepSocket: Boolean,
        reason: u_2
    ) : this(KIND_STREAM, session, streamId, keepSocket, reason)

    /**
     * Any kind other than KIND_KEY goes to the stream branch; the casts are safe only because each
     * constructor pairs its kind with a matching target and argument type.
     */
    override fun invoke(): Any? {
        return when (kind) {
            KIND_KEY -> KLTailscaleControlClient.fetchServerKeyFor(
                target as KLTailscaleControlClient,
                argument as String,
                port,
                secure
            )
            else -> KLMultiplexConnection.closeStream(
                target as KLMultiplexConnection,
                port,
                secure,
                argument as u_2
            )
        }
    }

    private companion object {
        const val KIND_KEY = 0
        const val KIND_STREAM = 1
    }
}
