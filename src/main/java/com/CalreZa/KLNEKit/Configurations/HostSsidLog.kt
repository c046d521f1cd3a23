/*
 * On invoke, StringFormat.concatThree places KLLogManager.redactedString of the SSID, with 64,
 * between a fixed lead-in and a fixed tail.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import format.StringFormat

class HostSsidLog(private val ssid: String) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatThree(
            "[Host] ssid:",
            KLLogManager.redactedString(ssid, 64),
            " applied as an [SSID Setting] dns-server override"
        )
    }
}
