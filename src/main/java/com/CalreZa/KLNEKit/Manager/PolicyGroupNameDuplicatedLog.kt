package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * Group counterpart of PolicyNameDuplicatedLog; it carries no name either.
 */
internal class PolicyGroupNameDuplicatedLog : Thunk<String> {
    override fun invoke(): String = "Policy group name duplicated"
}
