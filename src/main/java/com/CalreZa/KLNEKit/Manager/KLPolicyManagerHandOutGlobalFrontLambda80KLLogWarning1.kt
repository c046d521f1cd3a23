/*
 * Builds a warning that a factory's global-underlying-proxy setting leads back to that factory's
 * own policy, which is then refused.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

class KLPolicyManagerHandOutGlobalFrontLambda80KLLogWarning1(
    private val factory: KLAdapterFactory,
    private val name: String,
) : () -> String {
    override fun invoke(): String {
        return "Policy ${factory.name}: global-underlying-proxy=$name leads back to it; refusing it"
    }
}
