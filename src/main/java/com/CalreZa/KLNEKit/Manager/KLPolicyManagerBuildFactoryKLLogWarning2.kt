/*
 * Builds a warning that the policy's SS method was parsed but is unsupported; unlike the obfs
 * variant, obfs is not mentioned.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogWarning2(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        return "SS method=${policy.method} is parsed but not supported by Kotlin runtime"
    }
}
