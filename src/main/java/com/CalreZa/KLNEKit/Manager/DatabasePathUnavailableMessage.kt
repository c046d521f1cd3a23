package com.CalreZa.KLNEKit.Manager

/** Reports a database path that is unavailable because the content folder is not configured. */
internal class DatabasePathUnavailableMessage(private val label: String) : () -> String {
    /**
     * label is prefixed as given, so it should read as a database name.
     */
    override fun invoke(): String =
        "$label database path unavailable: the content folder is not configured"
}
