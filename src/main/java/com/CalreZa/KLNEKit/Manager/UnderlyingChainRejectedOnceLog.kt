package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import functions.Thunk

/**
 * Its text matches UnderlyingChainRejectedAgainLog exactly; only the class tells the two apart.
 */
internal class UnderlyingChainRejectedOnceLog(
    private val root: KLAdapterFactory,
    private val reason: String,
) : Thunk<String> {
    override fun invoke(): String =
        "Policy ${root.getName()} underlying-proxy chain rejected: $reason"
}
