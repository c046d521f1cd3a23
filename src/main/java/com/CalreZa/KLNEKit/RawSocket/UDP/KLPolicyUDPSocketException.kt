/*
 * Exception type that carries an integer code alongside its message.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP

class KLPolicyUDPSocketException(val code: Int, message: String) : Exception(message)
