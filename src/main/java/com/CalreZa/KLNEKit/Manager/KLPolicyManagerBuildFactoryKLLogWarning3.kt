/*
 * Builds a warning that SS2022 setup failed for the policy's method or key, naming the policy and
 * stating it refuses connections.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogWarning3(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        return "SS2022 init failed: invalid method or key (policy ${policy.name}, method=${policy.method}); the policy refuses connections"
    }
}
