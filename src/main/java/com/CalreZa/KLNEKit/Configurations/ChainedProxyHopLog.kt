/*
 * Returns the same fixed message on every invoke, stating that a chained proxy whose hop is
 * missing is refused.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk

class ChainedProxyHopLog() : Thunk {
    override fun invoke(): String {
        return "close-if-proxy-chain-missing=false is not followed: a chained proxy whose hop is missing is refused, never dialled directly"
    }
}
