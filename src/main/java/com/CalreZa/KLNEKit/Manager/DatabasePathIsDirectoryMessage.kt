package com.CalreZa.KLNEKit.Manager

/** Reports a database path that exists as a directory instead of a file. */
internal class DatabasePathIsDirectoryMessage(
    private val label: String,
    private val databasePath: String,
) : () -> String {
    /**
     * Both label and databasePath are printed as given, with no redaction.
     */
    override fun invoke(): String =
        "$label path exists as a directory, not a file: $databasePath"
}
