/*
 * Defines an exception that carries an integer code alongside its message.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

class KLPolicyTCPSocketException(val code: Int, message: String) : Exception(message)
