/*
 * Builds a warning that a Trojan policy lacks tls=true, so its connections go out without TLS.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

/**
 * Builds a warning that the policy's VMess encrypt-method is parsed but unsupported, reporting a
 * blank method as auto.
 */
class KLPolicyManagerBuildFactoryKLLogWarning6(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        val enc = policy.method.ifBlank { "auto" }
        return "VMess encrypt-method $enc is parsed but not supported by Kotlin runtime"
    }
}
