/*
 * A ChainResult case that carries a KLPolicy and its upstream descriptors, and prints both in
 * toString.
 */
package app.editor

import com.CalreZa.KLNEKit.Configurations.KLPolicy

data class ChainReady(
    val policy: KLPolicy,
    val upstreams: List<UpstreamDescriptor>
) : ChainResult() {
    override fun toString(): String = "Ready(policy=$policy, upstreams=$upstreams)"
}
