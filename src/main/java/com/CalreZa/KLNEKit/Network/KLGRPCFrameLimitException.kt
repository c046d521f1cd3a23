/*
 * Recorded when payload field counts or queued frame counts exceed limits.
 */
package com.CalreZa.KLNEKit.Network

class KLGRPCFrameLimitException(message: String) : KLGRPCFrameCoderException(message)
