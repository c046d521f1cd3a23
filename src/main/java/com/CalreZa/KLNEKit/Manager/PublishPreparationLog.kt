/*
 * Builds the message that an engine context for the given reason could not be prepared, citing the
 * preparation's reject reason description.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class PublishPreparationLog(
    private val reason: String,
    private val preparation: KLEngineContextPreparation
) : Thunk<String> {
    override fun invoke(): String =
        "Engine context for $reason could not be prepared (${preparation.rejectReason.description})"
}
