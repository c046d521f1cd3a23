/*
 * Builds a warning that an SSR policy's method, protocol and obfs combination is parsed but
 * unsupported by the Kotlin runtime.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogWarning4(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        val method = policy.method
        // Blank protocol and obfs print as origin and plain, so a policy with neither set logs
        // protocol=origin obfs=plain; method prints as is.
        val protocol = if (policy.protocol.isBlank()) "origin" else policy.protocol
        val obfs = if (policy.obfs.isBlank()) "plain" else policy.obfs
        return "SSR method=$method protocol=$protocol obfs=$obfs is parsed but not supported by Kotlin runtime"
    }
}
