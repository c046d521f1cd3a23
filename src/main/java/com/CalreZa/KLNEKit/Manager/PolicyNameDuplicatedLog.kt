/*
 * Stateless thunk returning fixed text for a duplicated policy name.
 */
package com.CalreZa.KLNEKit.Manager

internal class PolicyNameDuplicatedLog : () -> String {
    override fun invoke(): String = "Policy name duplicated"
}
