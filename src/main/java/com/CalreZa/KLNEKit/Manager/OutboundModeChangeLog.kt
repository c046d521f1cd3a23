/*
 * Builds the message that an outbound mode change, shown by enum names, interrupts existing
 * connections.
 */
package com.CalreZa.KLNEKit.Manager

class OutboundModeChangeLog(
    private val previous: KLOutboundMode,
    private val mode: KLOutboundMode
) : () -> String {
    override fun invoke(): String =
        "Outbound mode change (${previous.name} -> ${mode.name}) interrupts existing connections"
}
