package crash

import crashlog.CrashLog

/**
 * Records an uncaught exception in [log] with the [header] lines, then hands it on to [previous]
 * (the platform's handler, which ends the process).
 */
class CrashHandler(
    private val log: CrashLog,
    private val header: List<String>,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // A failure to write the report must not keep the crash from reaching the previous handler.
        runCatching { log.write(header, thread, error) }
        previous?.uncaughtException(thread, error)
    }
}
