/*
 * Stateless thunk returning fixed text when registering an unknown policy group fails.
 */
package com.CalreZa.KLNEKit.Manager

internal class UnknownPolicyGroupRegisterLog : () -> String {
    override fun invoke(): String = "Unknown policy group, register fail"
}
