package app.update

import app.binding.SortComparator
import app.binding.ValidationResult
import app.chute.core.GenericScriptRun
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import java.net.HttpURLConnection
import java.net.URL

// Upper bound on the number of characters read from the manifest response.
private const val MAX_MANIFEST_CHARS = 65_536

class UpdateTask(
    private val input: String,
    private val caseIndex: Int,
) {
    /**
     * Case 0 returns a String, case 1 a GenericScriptRun, and any other index a ValidationResult.
     * Callers cast the result to match.
     */
    fun run(): Any? =
        when (caseIndex) {
            0 -> fetchManifest(input)
            1 -> runScript(input)
            else -> parseConfiguration(input)
        }

    private fun fetchManifest(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A non-2xx status throws before the body is read. The finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) {
                throw ManifestRequestException("Update manifest request failed (${connection.responseCode})")
            }
            return connection.inputStream.bufferedReader().use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                // Reading stops at the cap, and the last chunk is cut to fit. For example, with
                // 65,000 chars held and 8,192 read, only 536 are appended.
                while (output.length < MAX_MANIFEST_CHARS) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    output.appendRange(buffer, 0, minOf(read, MAX_MANIFEST_CHARS - output.length))
                }
                output.toString()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun runScript(scriptName: String): GenericScriptRun {
        val result = KLSJSScriptManager.shared.executeGenericScriptNamed(scriptName)
        return GenericScriptRun(
            executed = result.executed,
            timedOut = result.action == KLSJSDoneAction.Timeout,
        )
    }

    private fun parseConfiguration(configString: String): ValidationResult {
        val configuration =
            try {
                KLConfiguration(content = configString)
            } catch (exception: Exception) {
                return ValidationResult(
                    parseErrorDescription = exception.message ?: exception.toString(),
                    errorLines = emptyList(),
                    advisoryLines = emptyList(),
                )
            }
        // Non-advisory lines become errors and advisory lines become warnings. Each list is sorted
        // with its own comparator argument.
        val errors =
            configuration.errorLines.filterNot { it.errorIsAdvisory }.sortedWith(SortComparator(0))
        val warnings =
            configuration.errorLines.filter { it.errorIsAdvisory }.sortedWith(SortComparator(1))
        return ValidationResult(
            parseErrorDescription = null,
            errorLines = errors,
            advisoryLines = warnings,
        )
    }
}
