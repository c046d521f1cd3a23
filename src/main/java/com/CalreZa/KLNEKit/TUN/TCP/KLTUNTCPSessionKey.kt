/*
 * Value-equal four-tuple that keys one TCP session in the registry.
 */
package com.CalreZa.KLNEKit.TUN.TCP

data class KLTUNTCPSessionKey(
    val sourceHost: String,
    val sourcePort: Int,
    val destinationHost: String,
    val destinationPort: Int
)
