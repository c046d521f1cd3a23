/*
 * Holds one parsed runtime log line together with its raw text.
 */
package app.dashboard

data class RuntimeLogLine(
    val raw: String,
    val timestamp: String,
    val module: String,
    val level: LogTag,
    val message: String
)
