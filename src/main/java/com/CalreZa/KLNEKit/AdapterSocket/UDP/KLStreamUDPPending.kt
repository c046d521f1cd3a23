package com.CalreZa.KLNEKit.AdapterSocket.UDP

/** One datagram waiting for the flow stream to become ready. */
class KLStreamUDPPending(val payload: ByteArray, val tag: Int)
