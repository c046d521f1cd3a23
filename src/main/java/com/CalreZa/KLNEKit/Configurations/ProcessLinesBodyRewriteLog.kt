/*
 * On invoke, StringFormat.concatFour joins four parts: a fixed lead-in, the error text as given, a
 * colon separator, and KLLogManager.configSummary of the line's oriString with 160.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLLogManager
import format.StringFormat

class ProcessLinesBodyRewriteLog(private val error: String, private val line: KLLine) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatFour(
            "Body rewrite dropped, ",
            error,
            ": ",
            KLLogManager.configSummary(this.line.oriString, 160)
        )
    }
}
