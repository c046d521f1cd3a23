package com.CalreZa.KLNEKit.Manager

/** Reports an update dropped because the profile that requested it is no longer running. */
internal class ManagedUpdateDroppedMessage : () -> String {
    
    /**
     * Fixed text. The constructor takes nothing, so no profile is named in the line.
     */
    override fun invoke(): String =
        "Managed config update dropped: the profile that asked for it is no longer running"
}
