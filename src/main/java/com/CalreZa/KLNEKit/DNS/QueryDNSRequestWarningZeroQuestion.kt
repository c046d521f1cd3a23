package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Warning: a DNS request arrived without any question. */
class QueryDNSRequestWarningZeroQuestion : Thunk<String> {
    /**
     * No question exists to name, so the text takes no arguments.
     */
    override fun invoke(): String =
        "Receive bad DNS request - Zero Question"
}
