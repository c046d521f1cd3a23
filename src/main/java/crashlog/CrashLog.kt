package crashlog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Crash reports as text files in [directory], one per crash, named by the time of the crash. Only
 * the newest [maxFiles] are kept.
 */
class CrashLog(val directory: File, private val maxFiles: Int = 20) {

    /** Writes one report and returns its file. */
    fun write(lines: List<String>, thread: Thread, error: Throwable): File {
        directory.mkdirs()
        val now = Date()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now)
        val file = File(directory, "crash-$stamp.txt")
        file.writeText(
            buildString {
                lines.forEach { appendLine(it) }
                appendLine("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now)}")
                appendLine("Thread: ${thread.name}")
                appendLine()
                append(error.stackTraceToString())
            },
        )
        // The oldest reports go first once more than maxFiles are kept.
        directory.listFiles { f -> f.isFile && f.name.startsWith("crash-") }
            ?.sortedByDescending { it.name }
            ?.drop(maxFiles)
            ?.forEach { it.delete() }
        return file
    }

    /** The kept reports, newest first. */
    fun reports(): List<File> =
        directory.listFiles { f -> f.isFile && f.name.startsWith("crash-") }
            ?.sortedByDescending { it.name }
            .orEmpty()
}
