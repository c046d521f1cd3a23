/*
 * Recorded when a feed, message, or queued byte total exceeds caps.
 */
package com.CalreZa.KLNEKit.Network

class KLGRPCFrameTooLargeException(message: String) : KLGRPCFrameCoderException(message)
