package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerPurgeRecordsLambda119Lambda118InlinedKLLogNotify1 : Thunk<String> {

    /**
     * This holds no state, so every invocation returns the same fixed text.
     */
    override fun invoke(): String {
        return "DNS Records purged"
    }
}
