package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * Group counterpart of UnknownPolicyRegisterLog; it likewise names no group.
 */
internal class UnknownPolicyGroupRegisterLog : Thunk<String> {
    override fun invoke(): String = "Unknown policy group, register fail"
}
