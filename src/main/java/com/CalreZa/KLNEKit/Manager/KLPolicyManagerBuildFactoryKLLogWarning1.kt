/*
 * Builds a warning that the policy's SS method and obfs values were parsed but the Kotlin runtime
 * does not support them.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogWarning1(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        return "SS method=${policy.method} obfs=${policy.obfs} is parsed but not supported by Kotlin runtime"
    }
}
