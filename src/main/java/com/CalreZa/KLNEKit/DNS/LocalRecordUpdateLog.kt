/*
 * Lazily builds the log text saying the local record for key needs updating.
 */
package com.CalreZa.KLNEKit.DNS

internal class LocalRecordUpdateLog(private val key: String) : (() -> String) {
    override fun invoke(): String = "Local record need update for $key"
}
