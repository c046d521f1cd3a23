package com.CalreZa.KLNEKit.Manager

/** Warns that no DNS service is configured and system DNS is used instead. */
internal class NoDnsServiceMessage : () -> String {
    /**
     * Fixed text that names no particular system resolver.
     */
    override fun invoke(): String =
        "No DNS service configured, falling back to system DNS"
}
