package com.CalreZa.KLNEKit.Manager

/** Reports a refused MANAGED-CONFIG update; the running configuration stays in place. */
internal class ManagedUpdateRefusedMessage : () -> String {
    
    /**
     * Fixed text that carries no reason for the refusal and no detail of the update.
     */
    override fun invoke(): String =
        "MANAGED-CONFIG update refused; the running configuration is kept"
}
