/*
 * Builds the scheme-policy parse failure message, with reason and policy name, only when invoked.
 */
package com.CalreZa.KLNEKit.Configurations

import ci.Thunk

class AdoptShareLinkWarning(private val reason: String, private val policy: KLPolicy) : Thunk {
    override fun invoke(): String =
        "SCHEME policy parser fail: $reason Policy: ${policy.name}"
}
