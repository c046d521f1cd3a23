package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class OutboundModeChangeLog(
    private val previous: KLOutboundMode,
    private val mode: KLOutboundMode
) : Thunk<String> {
    /**
     * Prints previous.name and mode.name either side of an arrow.
     */
    override fun invoke(): String =
        "Outbound mode change (${previous.name} -> ${mode.name}) interrupts existing connections"
}
