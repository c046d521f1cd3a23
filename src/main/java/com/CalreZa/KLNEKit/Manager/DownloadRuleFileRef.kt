/*
 * Exposes the companion's downloadRuleFile as a two-argument function taking the content string
 * and the target file.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File

class DownloadRuleFileRef(private val receiver: KLRuleSetManager.Companion) : Function2<String, File, Unit> {
    override fun invoke(content: String, file: File) = receiver.downloadRuleFile(content, file)
}
