/*
 * Returns on invoke the fixed notice that DNS records were purged; it holds no state.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class PurgeRecordsNotify : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS Records purged"
    }
}
