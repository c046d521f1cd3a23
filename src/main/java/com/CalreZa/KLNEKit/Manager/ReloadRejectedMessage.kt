package com.CalreZa.KLNEKit.Manager

/** Warns that a configuration reload was rejected and the running configuration is kept. */
internal class ReloadRejectedMessage(
    private val preparation: KLEngineContextPreparation,
) : () -> String {
    /**
     * Only rejectReason.description is read from the preparation; nothing else from it is shown.
     */
    override fun invoke(): String =
        "Configuration reload rejected (${preparation.rejectReason?.description}); keeping the running configuration"
}
