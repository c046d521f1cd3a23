/*
 * Builds the message for a labelled database path that is a directory, not a file.
 */
package com.CalreZa.KLNEKit.Manager

class DatabaseDirectoryLog(
    private val label: String,
    private val databasePath: String
) : () -> String {
    override fun invoke() = "$label path exists as a directory, not a file: $databasePath"
}
