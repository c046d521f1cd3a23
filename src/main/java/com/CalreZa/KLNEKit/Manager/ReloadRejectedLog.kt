/*
 * Builds the message that a reload was rejected, citing the preparation's reject reason
 * description and keeping the running configuration.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadRejectedLog(private val preparation: KLEngineContextPreparation) : Thunk<String> {
    override fun invoke() =
        "Configuration reload rejected (${preparation.rejectReason.description}); keeping the running configuration"
}
