package app.chute.core

import com.CalreZa.KLNEKit.Manager.KLOutboundMode

/** The app's outbound modes, in the order the notification's Cycle-mode action steps through them. */
enum class OutboundMode(val engineMode: KLOutboundMode) {
    RULE(KLOutboundMode.Rule),
    GLOBAL(KLOutboundMode.Proxy),
    DIRECT(KLOutboundMode.Direct);

    /** The mode after this one; DIRECT wraps round to RULE. */
    fun next(): OutboundMode = entries[(ordinal + 1) % entries.size]
}
