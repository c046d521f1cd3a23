/*
 * Recorded for bad compression flags, protobuf keys, lengths, or unknown fields.
 */
package com.CalreZa.KLNEKit.Network

class KLGRPCMalformedFrameException(message: String) : KLGRPCFrameCoderException(message)
