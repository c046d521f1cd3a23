/*
 * Holds a policy and a reason, and builds a log line saying ECH is not applied, ending with that
 * reason.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogNotify1(private val policy: KLPolicy, private val reason: String) : () -> String {
    override fun invoke(): String {
        return "Policy ${policy.name}: ech is not applied: $reason"
    }
}
