/*
 * Builds a log line saying the policy's mux=true setting is not applied, followed by the reason
 * supplied by the caller.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryLambda48KLLogNotify1(private val policy: KLPolicy, private val reason: String) : () -> String {
    override fun invoke(): String {
        return "Policy ${policy.name}: mux=true is not applied: $reason"
    }
}
