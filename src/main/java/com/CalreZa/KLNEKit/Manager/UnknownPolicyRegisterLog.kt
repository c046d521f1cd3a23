package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * Takes no arguments, so the message cannot name the failing policy.
 */
internal class UnknownPolicyRegisterLog : Thunk<String> {
    override fun invoke(): String = "Unknown policy, register fail"
}
