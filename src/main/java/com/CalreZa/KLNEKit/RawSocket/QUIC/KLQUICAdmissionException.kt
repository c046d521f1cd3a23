package com.CalreZa.KLNEKit.RawSocket.QUIC

/**
 * Thrown when a QUIC stream operation is not admitted.
 */
public class KLQUICAdmissionException(message: String) : Exception(message)
