/*
 * Carries one frame for a flow; fields unused by a kind default to null or zero.
 */
package com.CalreZa.KLNEKit.Network

internal class KLMonoMangoFrame(
    val flowID: Long,
    val kind: KLMonoMangoFrameKind,
    val host: String? = null,
    val port: Int = 0,
    val payload: ByteArray? = null,
    val reason: Int = 0,
)
