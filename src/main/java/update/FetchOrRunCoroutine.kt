/*
 * Fetches an update manifest with a blocking HTTP GET, returning at most MAX_MANIFEST_CHARS
 * characters of its body, and turns a named script run into a GenericScriptRun.
 */
package update

import app.chute.core.GenericScriptRun
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Upper bound on the number of characters read from the manifest response.
private const val MAX_MANIFEST_CHARS = 65_536

internal fun fetchManifest(manifestUrl: String): String {
    val connection = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 10_000
        readTimeout = 15_000
        useCaches = false
        setRequestProperty("Accept", "application/json")
    }

    try {
        // Any status outside 2xx becomes an IOException, so callers never parse an error body.
        if (connection.responseCode !in 200..299) {
            throw IOException("Update manifest request failed (${connection.responseCode})")
        }

        return connection.inputStream.bufferedReader().use { reader ->
            val buffer = StringBuilder()
            val chunk = CharArray(8 * 1024)
            while (buffer.length < MAX_MANIFEST_CHARS) {
                val bytesRead = reader.read(chunk)
                if (bytesRead < 0) break
                // Appends only what still fits: with 60,000 chars buffered and 8,192 read, 5,536
                // are kept and the loop stops at the cap.
                buffer.appendRange(chunk, 0, minOf(bytesRead, MAX_MANIFEST_CHARS - buffer.length))
            }
            buffer.toString()
        }
    } finally {
        // Runs on success and on the thrown status error alike.
        connection.disconnect()
    }
}

fun runGenericScript(name: String): GenericScriptRun {
    val result = KLSJSScriptManager.shared.executeGenericScriptNamed(name)
    return GenericScriptRun(result.executed, result.action == KLSJSDoneAction.Timeout)
}
