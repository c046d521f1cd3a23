/*
 * On invoke, wraps KLLogManager.redactedString of the section content, with 64, in fixed text
 * saying the section's lines are kept but ignored.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import format.StringFormat

class ProcessLinesUnsupportedSectionLog(private val content: String) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatThree(
            "Section ",
            KLLogManager.redactedString(this.content, 64),
            " is not supported by KLNEKit; its lines are kept but ignored"
        )
    }
}
