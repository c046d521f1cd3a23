package com.CalreZa.KLNEKit.Configurations

import ci.Thunk

class RequireUsableTransportOptionsWarning(private val reason: String, private val policy: KLPolicy) : Thunk {
    /**
     * A period follows the reason, so pass the reason without one.
     */
    override fun invoke(): String = "Policy parser fail: $reason. Policy: ${policy.name}"
}
