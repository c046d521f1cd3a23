/*
 * Unchecked state error for socket resource limits, outside the decoder's error hierarchy.
 */
package com.CalreZa.KLNEKit.Network

class KLGRPCSocketResourceLimitException(message: String) : IllegalStateException(message)
