package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * Carries no name, so the duplicated policy is not identified here.
 */
internal class PolicyNameDuplicatedLog : Thunk<String> {
    override fun invoke(): String = "Policy name duplicated"
}
