package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Notice for a dropped body rewrite, with a bounded summary of the original line. */
internal class ProcessLinesBodyRewriteNotice(private val error: String, private val line: KLLine) : () -> String {
    /**
     * error is interpolated unredacted; line.oriString goes through configSummary with limit 160.
     */
    override fun invoke(): String = "Body rewrite dropped, $error: ${KLLogManager.configSummary(line.oriString, 160)}"
}
