/*
 * Base type of every error stored in the decoder's decoderError.
 */
package com.CalreZa.KLNEKit.Network

open class KLGRPCFrameCoderException(message: String) : IllegalArgumentException(message)
