/*
 * Talks to a configuration server over HTTP and reads JSON replies. The three fetch methods go
 * through performRequest, which builds the URL and runs the blocking exchange on the IO
 * dispatcher. It turns a non-2xx status into RemoteConfigException, using the server's "error"
 * text when present, and parses the body as JSON. parseObjectToMap then turns objects into plain
 * maps whose short or long keys the fetchers read with fallbacks. uploadConfiguration sends a
 * form-encoded body instead but shares the same status check.
 */
package remote.config

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.calreza.chute.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RemoteConfigClient(
    private val baseUrl: String
) {
    suspend fun fetchServerInfo(): RemoteConfigurationServerInfo {
        val json = performRequest("POST", "/check")
        val payload = json.parseObjectToMap()
        return RemoteConfigurationServerInfo(
            name = payload["n"] as? String ?: payload["name"] as? String ?: baseUrl,
            raw = payload
        )
    }

    suspend fun fetchConfiguration(path: String): RemoteConfigurationPayload {
        val response = performRequest(
            method = "GET",
            endpoint = "/configuration",
            queryParams = mapOf("path" to path)
        )
        val payload = response.parseObjectToMap()
        // A missing or non-string "c" is an error, because saving needs the text.
        val content = payload["c"] as? String
            ?: throw RemoteConfigException("Remote configuration response has no content", R.string.cfg_remote_error_no_content)
        return RemoteConfigurationPayload(
            fileName = payload["n"] as? String
                ?: path.substringAfterLast('/', path).ifBlank { "Remote.conf" },
            content = content
        )
    }

    suspend fun fetchDocumentList(): List<RemoteConfigurationDocument> {
        // The reply must be a JSON array; each element must be an object or parseObjectToMap
        // throws.
        val array = performRequest("GET", "/list").asJsonArray
        return array.mapNotNull { element ->
            val payload = element.parseObjectToMap()
            // An entry with neither a string "path" nor a string "name" is skipped; the name
            // stands in for a missing path.
            val path = payload["path"] as? String ?: payload["name"] as? String ?: return@mapNotNull null
            RemoteConfigurationDocument(
                name = payload["name"] as? String ?: path,
                info = payload["info"] as? String ?: "",
                path = path,
                removable = when (val removable = payload["removable"]) {
                    is Boolean -> removable
                    is Number -> removable.toInt() != 0
                    is String -> removable.equals("true", ignoreCase = true) || removable == "1"
                    else -> false
                },
                raw = payload
            )
        }
    }

    suspend fun uploadConfiguration(method: String, endpoint: String, content: String, path: String) {
        // Trailing slashes are trimmed so base "h/" with endpoint "/x" gives "h/x" rather than a
        // double slash.
        val requestUrl = "${baseUrl.trimEnd('/')}$endpoint"
        // Both form fields are URL-encoded as UTF-8: "c" carries the content and "n" the path.
        val body = "c=" + URLEncoder.encode(content, Charsets.UTF_8.name()) +
            "&n=" + URLEncoder.encode(path, Charsets.UTF_8.name())
        val (statusCode, responseBody) = withContext(Dispatchers.IO) {
            executeHttpRequest(
                requestUrl = requestUrl,
                bodyText = body,
                method = method,
                contentType = "application/x-www-form-urlencoded; charset=UTF-8"
            )
        }
        if (statusCode !in 200..299) {
            throw extractErrorMessage(responseBody)?.let(::RemoteConfigException)
                ?: RemoteConfigException("Remote configuration request failed", R.string.cfg_remote_error_request_failed)
        }
    }

    private suspend fun performRequest(
        method: String,
        endpoint: String,
        queryParams: Map<String, Any?> = emptyMap(),
        bodyParams: Map<String, Any?> = emptyMap()
    ): JsonElement {
        val requestUrl = buildString {
            append(baseUrl.trimEnd('/'))
            append(endpoint)
            // A query string is added only when there are parameters. Values are stringified
            // first, so a null value is sent as "null".
            if (queryParams.isNotEmpty()) {
                append('?')
                append(queryParams.entries.joinToString("&") {
                    "${it.key}=" + URLEncoder.encode(it.value.toString(), Charsets.UTF_8.name())
                })
            }
        }
        // A JSON body and its content type are sent only when bodyParams is non-empty; otherwise
        // no body is written.
        val requestBody = bodyParams.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) }
        val contentType = if (bodyParams.isEmpty()) null else "application/json; charset=UTF-8"
        val (statusCode, responseBody) = withContext(Dispatchers.IO) {
            executeHttpRequest(requestUrl, requestBody, method, contentType)
        }
        if (statusCode !in 200..299) {
            throw extractErrorMessage(responseBody)?.let(::RemoteConfigException)
                ?: RemoteConfigException("Remote configuration request failed", R.string.cfg_remote_error_request_failed)
        }
        // Malformed JSON and an empty body, which Gson parses to null, both end as the
        // invalid-response error.
        return runCatching { gson.fromJson(responseBody, JsonElement::class.java) }
            .getOrNull()
            ?: throw RemoteConfigException("Invalid remote configuration response", R.string.cfg_remote_error_invalid_response)
    }

    // One blocking exchange: the status code and the body (the error body for a failed status).
    private fun executeHttpRequest(
        requestUrl: String,
        bodyText: String?,
        method: String,
        contentType: String?
    ): Pair<Int, String> {
        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Timeouts are in milliseconds: 10 seconds to connect and 15 to read.
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            if (bodyText != null) {
                // Output is enabled only when there is a body, so a body-less GET is sent without
                // one.
                connection.doOutput = true
                contentType?.let { connection.setRequestProperty("Content-Type", it) }
                connection.outputStream.use { it.write(bodyText.toByteArray(Charsets.UTF_8)) }
            }
            val statusCode = connection.responseCode
            // errorStream can be null on a failed status; the body then becomes an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return statusCode to body
        } finally {
            // The connection is released even when writing or reading throws.
            connection.disconnect()
        }
    }

    private fun JsonElement.parseObjectToMap(): Map<String, Any?> {
        // A non-object is reported as an invalid response rather than left to Gson's own error.
        if (!isJsonObject) {
            throw RemoteConfigException("Expected JSON object", R.string.cfg_remote_error_invalid_response)
        }
        return gson.fromJson(this, objectMapType)
    }

    private fun extractErrorMessage(json: String): String? {
        // Returns null when the body does not parse as a JSON object or has no "error" member;
        // callers then use the generic failure message.
        return runCatching { gson.fromJson(json, JsonObject::class.java) }
            .getOrNull()
            ?.get("error")
            ?.asString
    }

    companion object {
        private val gson = Gson()
        /**
         * Lets Gson build a Map<String, Any?> from any JSON object, with nested values as maps,
         * lists, strings, Doubles or Booleans.
         */
        private val objectMapType = object : TypeToken<Map<String, Any?>>() {}.type
    }
}
