/*
 * Formats the UDP write-back build failure only when invoked; a null exception message prints as
 * "null".
 */
package com.CalreZa.KLNEKit.TUN.Core

class DidReceiveBuildErrorLog(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "Failed to build UDP packet for TUN write-back: ${e.message}"
}
