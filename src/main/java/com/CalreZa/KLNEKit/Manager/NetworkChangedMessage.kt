package com.CalreZa.KLNEKit.Manager

/** Logs that a network change notification was received. */
internal class NetworkChangedMessage : () -> String {
    /**
     * Fixed text that carries no detail about the new network.
     */
    override fun invoke(): String = "Network changed notification received."
}
