package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * Logs the full databasePath as given, after the label.
 */
class DatabaseDirectoryLog(
    private val label: String,
    private val databasePath: String
) : Thunk<String> {
    override fun invoke() = "$label path exists as a directory, not a file: $databasePath"
}
