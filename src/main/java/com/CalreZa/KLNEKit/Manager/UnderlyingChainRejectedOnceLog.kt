/*
 * Builds, on invoke, an underlying-proxy chain rejection message from root.name and the given
 * reason, typed as a plain function.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

internal class UnderlyingChainRejectedOnceLog(
    private val root: KLAdapterFactory,
    private val reason: String,
) : () -> String {
    override fun invoke(): String =
        "Policy ${root.name} underlying-proxy chain rejected: $reason"
}
