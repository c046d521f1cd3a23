package com.CalreZa.KLNEKit.Network

/**
 * What a mono node's sealed end says of a session: still running, finished at finalOffset with a
 * result, or (Mango) the outcome of the upstream connect in result.
 */
class KLMonoEndState private constructor(
    val kind: KLMonoEndKind,
    val finalOffset: Long,
    val result: String,
) {
    val finished: Boolean
        get() = kind == KLMonoEndKind.Finished

    companion object {
        fun unfinished(): KLMonoEndState = KLMonoEndState(KLMonoEndKind.Running, 0L, "")

        fun finished(finalOffset: Long, result: String): KLMonoEndState =
            KLMonoEndState(KLMonoEndKind.Finished, finalOffset, result)

        fun connectStatus(result: String): KLMonoEndState =
            KLMonoEndState(KLMonoEndKind.ConnectStatus, 0L, result)
    }
}
