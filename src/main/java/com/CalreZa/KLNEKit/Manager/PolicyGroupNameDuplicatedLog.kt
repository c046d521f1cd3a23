/*
 * Stateless thunk returning fixed text for a duplicated policy-group name.
 */
package com.CalreZa.KLNEKit.Manager

internal class PolicyGroupNameDuplicatedLog : () -> String {
    override fun invoke(): String = "Policy group name duplicated"
}
