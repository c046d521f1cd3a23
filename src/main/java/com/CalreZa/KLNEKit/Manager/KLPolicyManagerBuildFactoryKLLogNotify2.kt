/*
 * Builds a log line listing a policy's unsupported option keys, joined with commas; an empty list
 * leaves nothing after the colon.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogNotify2(private val policy: KLPolicy, private val unsupportedKeys: List<*>) : () -> String {
    override fun invoke(): String {
        return "Policy ${policy.name} ignored unsupported option(s): ${unsupportedKeys.joinToString(", ")}"
    }
}
