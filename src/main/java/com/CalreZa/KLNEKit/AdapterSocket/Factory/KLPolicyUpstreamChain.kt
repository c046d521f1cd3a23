/*
 * Pairs an optional list of policies with an optional error message.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Configurations.KLPolicy

data class KLPolicyUpstreamChain(
    val policies: List<KLPolicy>?,
    val error: String?
)
