package com.CalreZa.KLNEKit.Network

/** A stream the peer reported as unprocessed; distinct from a mid-stream
 * [KLHTTP2ProtocolException].
 */
internal class KLHTTP2StreamUnprocessedException(message: String) : KLHTTP2ProtocolException(message)
