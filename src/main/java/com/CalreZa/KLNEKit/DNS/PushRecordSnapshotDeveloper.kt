/*
 * Builds on invoke a developer line giving the snapshot map's entry count, so three entries give
 * count=3.
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class PushRecordSnapshotDeveloper(private val snapshot: Map<*, *>) : NoArgFunction<String> {
    override fun invoke(): String {
        return "klDNSRecordUpdate count=${snapshot.size}"
    }
}
