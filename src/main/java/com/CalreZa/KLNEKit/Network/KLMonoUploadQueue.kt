package com.CalreZa.KLNEKit.Network

/** A mono socket's upload side as the UDP session sees it. */
interface KLMonoUploadQueue {
    val queuedUploadBytes: Long

    val streamAccepted: Boolean
}
