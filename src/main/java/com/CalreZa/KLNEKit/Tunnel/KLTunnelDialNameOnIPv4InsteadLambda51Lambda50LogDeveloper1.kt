/*
 * Formats a resolve trace that compares how many of the host's A records are shared with the total
 * count of its A records.
 */
package com.CalreZa.KLNEKit.Tunnel

import kotlin.jvm.internal.Ref

class KLTunnelDialNameOnIPv4InsteadLambda51Lambda50LogDeveloper1(
    private val host: String,
    private val wanted: String,
    private val shared: List<*>,
    private val addresses: Ref.ObjectRef<List<*>>
) : () -> String {

    /**
     * addresses.element is read only when invoked, so the count reflects whatever list the Ref
     * holds at that moment, not at construction.
     */
    override operator fun invoke(): String =
        "[RESOLVE] $host is the address map's name for $wanted, and ${shared.size}" +
            " of its ${addresses.element.size} A record(s) are every name's" +
            " that lists the address"
}
