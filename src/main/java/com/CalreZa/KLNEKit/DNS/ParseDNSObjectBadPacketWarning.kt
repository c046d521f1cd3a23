/*
 * Builds, only when invoked, a warning naming the packet's source and the exception's toString
 * (class name plus message).
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class ParseDNSObjectBadPacketWarning(private val source: String, private val e: Exception) : NoArgFunction<String> {
    override fun invoke(): String {
        return "Receive bad DNS packet from $source: $e"
    }
}
