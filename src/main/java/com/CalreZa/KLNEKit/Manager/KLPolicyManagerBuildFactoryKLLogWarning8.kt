/*
 * Builds a warning naming a monolite policy as incomplete; the text is built only when invoked.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogWarning8(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        return "monolite policy ${policy.name} is incomplete"
    }
}
