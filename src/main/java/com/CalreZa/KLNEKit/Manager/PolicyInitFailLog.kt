/*
 * Formats an init-failure message for a policy, reading its name only when invoked.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

internal class PolicyInitFailLog(
    private val policy: KLPolicy,
) : () -> String {
    override fun invoke(): String = "Policy (" + policy.name + ") init fail"
}
