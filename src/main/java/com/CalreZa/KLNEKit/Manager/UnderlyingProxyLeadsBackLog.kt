/*
 * Builds, on invoke, a message that root's underlying-proxy loops back or nests too deep through
 * current group choices, reading both names only then.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

internal class UnderlyingProxyLeadsBackLog(
    private val root: KLAdapterFactory,
) : () -> String {
    override fun invoke(): String =
        "Policy ${root.name}: underlying-proxy=${root.underlyingProxyName} leads back to it " +
            "(or too deep) through what a policy group has chosen now; connections through it " +
            "are refused while that holds"
}
