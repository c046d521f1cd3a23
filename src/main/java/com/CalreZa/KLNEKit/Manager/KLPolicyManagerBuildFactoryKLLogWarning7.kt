/*
 * Builds a warning naming a mono policy as incomplete; the text is built only when invoked.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogWarning7(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        return "mono policy ${policy.name} is incomplete"
    }
}
