package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import functions.Thunk

/**
 * Only the policy name is logged; the cause of the failure is not included.
 */
internal class PolicyInitFailLog(
    private val policy: KLPolicy,
) : Thunk<String> {
    override fun invoke(): String = "Policy (" + policy.name + ") init fail"
}
