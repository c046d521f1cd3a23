/*
 * On invoke, StringFormat.concatThree places KLLogManager.redactedString of the section content,
 * with 64, inside a fixed sentence about the global [Tailscale] section.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import format.StringFormat

class ProcessLinesSectionLog(private val content: String) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatThree(
            "Section ",
            KLLogManager.redactedString(content, 64),
            " is read as the global [Tailscale] section; the instance name is ignored"
        )
    }
}
