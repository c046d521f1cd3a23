package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * Stateless: every instance yields the same text, and no arguments are taken.
 */
class NetworkChangedLog : Thunk<String> { override fun invoke() = "Network changed notification received." }
