/*
 * Stateless thunk returning fixed text when registering an unknown policy fails.
 */
package com.CalreZa.KLNEKit.Manager

internal class UnknownPolicyRegisterLog : () -> String {
    override fun invoke(): String = "Unknown policy, register fail"
}
