/*
 * Serves a small HTTP/1.1 upload page over raw sockets, one request per connection. handleClient
 * reads the request line and headers byte by byte and then routes the request. GET / returns the
 * form page, and POST /upload parses either a URL-encoded or a multipart body. Each upload goes
 * through storage.createDocument and is then passed to onUpload. Every reply is an HTML page built
 * by buildPage and written with Connection: close.
 */
package app.upload

import app.chute.core.ChuteConfigurationDocument
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class UploadServer(
    val storage: ConfigStore,
    val onUpload: (ChuteConfigurationDocument) -> Unit,
    val pageTemplate: String?,
) {
    var serverSocket: ServerSocket? = null
    val running = AtomicBoolean(false)

    /**
     * Any exception thrown during the exchange becomes a 400 page. The inner runCatching keeps a
     * failed error write from propagating.
     */
    fun handleClient(socket: Socket) {
        runCatching {
            val input = socket.getInputStream()
            val requestLine = input.readLine()
            // For example, "POST /upload?x=1 HTTP/1.1" gives method POST and path "/upload?x=1".
            // The routing below compares the path only up to the '?'.
            val parts = requestLine.split(' ')
            val method = parts.getOrElse(0) { "" }.uppercase(Locale.US)
            val path = parts.getOrElse(1) { "" }
            val headers = input.readHeaders()

            when {
                path.substringBefore('?') == "/" && method == "GET" -> {
                    // A null or blank template falls back to the built-in page, and the PIN field
                    // is substituted into whichever page is used.
                    val responseBody = (pageTemplate?.takeIf { it.isNotBlank() }
                        ?: UPLOAD_PAGE_HTML).replace("__PIN_FIELD__", PIN_FIELD_HTML)
                    socket.getOutputStream().writeResponse(200, responseBody)
                }

                path.substringBefore('?') == "/upload" && method == "POST" -> {
                    val language = UploadMessages.resolveLanguage(headers["accept-language"])
                    // A missing or non-numeric Content-Length counts as 0 and yields an empty
                    // body.
                    val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                    val body = if (contentLength > 0) {
                        // The initial buffer size is capped at one chunk, so a large declared
                        // length does not preallocate that much.
                        val output = java.io.ByteArrayOutputStream(minOf(contentLength, READ_CHUNK_SIZE))
                        val chunk = ByteArray(READ_CHUNK_SIZE)
                        var remaining = contentLength
                        while (remaining > 0) {
                            val result = input.read(chunk, 0, minOf(chunk.size, remaining))
                            // If the stream ends early, reading stops and the body holds only the
                            // bytes that arrived.
                            if (result < 0) break
                            output.write(chunk, 0, result)
                            remaining -= result
                        }
                        output.toByteArray()
                    } else ByteArray(0)
                    val contentType = headers["content-type"].orEmpty()
                    if (contentType.startsWith("multipart/form-data", ignoreCase = true)) {
                        handleMultipart(String(body, Charsets.UTF_8), contentType, socket, language)
                    } else {
                        val params = parseForm(String(body, Charsets.UTF_8))
                        val pin = params["pin"].orEmpty()
                        val name = params["name"].orEmpty()
                        val content = params["content"].orEmpty()
                        val document = storage.createDocument(pin, name, content)
                        onUpload(document)
                        socket.getOutputStream().writeResponse(
                            200,
                            UploadMessages.getMessage(language, DNSRecordCallback.UPLOADED, document.fileName).buildPage(language),
                        )
                    }
                }

                else -> {
                    val language = UploadMessages.resolveLanguage(headers["accept-language"])
                    socket.getOutputStream().writeResponse(
                        404,
                        UploadMessages.getMessage(language, DNSRecordCallback.NOT_FOUND, null).buildPage(language),
                    )
                }
            }
        }.onFailure { error ->
            runCatching {
                // The language is resolved without headers here, because the failure may have
                // happened before they were read.
                val language = UploadMessages.resolveLanguage(null)
                socket.getOutputStream().writeResponse(
                    400,
                    (error.message ?: UploadMessages.getMessage(language, DNSRecordCallback.UPLOAD_FAILED, null)).buildPage(language),
                )
            }
        }
    }

    fun handleMultipart(body: String, contentType: String, socket: Socket, language: String) {
        // For example, "multipart/form-data; boundary=\"xYz\"" yields xYz.
        val boundary = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }?.substringAfter('=')?.trim('"').orEmpty()
        if (boundary.isBlank()) {
            socket.getOutputStream().writeResponse(
                400,
                UploadMessages.getMessage(language, DNSRecordCallback.MISSING_BOUNDARY, null).buildPage(language),
            )
            return
        }
        // The text before the first delimiter is dropped. The closing delimiter "--xYz--" leaves a
        // piece that starts with "--", which ends the scan.
        val parts = body.split("--$boundary")
            .drop(1)
            .takeWhile { !it.startsWith("--") }
            .mapNotNull { part ->
                val segment = part.removePrefix("\r\n")
                val separator = segment.indexOf("\r\n\r\n")
                if (separator < 0) return@mapNotNull null
                val rawHeaders = segment.substring(0, separator)
                // The content lies between the blank line after the headers and one trailing CRLF.
                // For "H\r\n\r\nabc\r\n" the content is "abc".
                val content = segment.substring(separator + 4, segment.length - if (segment.endsWith("\r\n")) 2 else 0)
                MultipartPart(rawHeaders.extractParam("name").orEmpty(), rawHeaders.extractParam("filename"), content)
            }
        val pin = parts.firstOrNull { it.name == "pin" }?.content.orEmpty()
        // Only parts with a non-blank file name are stored. Each is stored separately with the
        // same PIN, and the reply names the last one.
        val files = parts.filter { !it.fileName.isNullOrBlank() }
        if (files.isEmpty()) {
            socket.getOutputStream().writeResponse(
                400,
                UploadMessages.getMessage(language, DNSRecordCallback.NO_FILE, null).buildPage(language),
            )
            return
        }
        var lastDocument: ChuteConfigurationDocument? = null
        files.forEach { part ->
            val document = storage.createDocument(pin, part.fileName.orEmpty(), part.content)
            onUpload(document)
            lastDocument = document
        }
        socket.getOutputStream().writeResponse(
            200,
            UploadMessages.getMessage(language, DNSRecordCallback.UPLOADED, lastDocument?.fileName.orEmpty()).buildPage(language),
        )
    }

    /**
     * Each byte becomes one char, so multi-byte UTF-8 characters do not decode correctly. A CR
     * consumes the following byte as its LF. At end of stream the text gathered so far is
     * returned.
     */
    fun java.io.InputStream.readLine(): String {
        val output = StringBuilder()
        while (true) {
            val value = read()
            if (value < 0 || value == '\r'.code) {
                if (value == '\r'.code) read()
                break
            }
            if (value == '\n'.code) break
            output.append(value.toChar())
        }
        return output.toString()
    }

    /**
     * Reading stops at the first blank line or at end of stream. Names are lowercased so lookups
     * use lowercase keys, and a repeated header keeps its last value.
     */
    fun java.io.InputStream.readHeaders(): Map<String, String> = buildMap {
        while (true) {
            val line = readLine()
            if (line.isBlank()) break
            val name = line.substringBefore(':').lowercase(Locale.US)
            val value = line.substringAfter(':', "").trim()
            if (name.isNotBlank()) put(name, value)
        }
    }

    fun parseForm(body: String): Map<String, String> {
        if (body.isBlank()) return emptyMap()
        return body.split('&').mapNotNull { pair ->
            val key = URLDecoder.decode(pair.substringBefore('=', ""), Charsets.UTF_8.name())
            if (key.isBlank()) return@mapNotNull null
            val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8.name())
            key to value
        }.toMap()
    }

    /**
     * Only the first Content-Disposition line is searched. Because the parameters are trimmed and
     * must start with "name=", looking up "name" does not match "filename=". An empty value gives
     * null.
     */
    fun String.extractParam(name: String): String? = lines()
        .firstOrNull { it.startsWith("content-disposition", ignoreCase = true) }
        ?.substringAfter(':', "")
        ?.split(';')
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$name=") }
        ?.substringAfter('=')
        ?.trim('"')
        ?.takeIf { it.isNotEmpty() }

    fun String.buildPage(language: String): String {
        val message = escapeHtml(this)
        val back = escapeHtml(UploadMessages.getMessage(language, DNSRecordCallback.BACK, null))
        return """
            <!doctype html>
            <html lang="$language">
            <head><meta name="viewport" content="width=device-width, initial-scale=1"><title>Chute Wi-Fi Upload</title></head>
            <body><p>$message</p><p><a href="/">$back</a></p></body>
            </html>
        """.trimIndent()
    }

    fun java.io.OutputStream.writeResponse(status: Int, body: String) {
        // 2xx statuses get an empty reason phrase; every other status gets "Error".
        val reason = when (status) { in 200..299 -> ""; else -> "Error" }
        val bytes = body.toByteArray(Charsets.UTF_8)
        write("HTTP/1.1 $status $reason\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Type: text/html; charset=utf-8\r\n".toByteArray(Charsets.UTF_8))
        // The length counts UTF-8 bytes, not chars, so "é" counts as 2.
        write("Content-Length: ${bytes.size}\r\n".toByteArray(Charsets.UTF_8))
        write("Connection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
        write(bytes)
        flush()
    }

    // Drops markup characters and escapes double quotes.
    fun escapeHtml(value: String): String = value
        .replace("&", "")
        .replace("<", "")
        .replace(">", "")
        .replace("\"", "&quot;")

    companion object {
        private const val READ_CHUNK_SIZE = 8192

        // The default page posts a URL-encoded form with name and content to /upload.
        // __PIN_FIELD__ marks where the PIN input is inserted.
        private const val UPLOAD_PAGE_HTML = "<!doctype html>\n<html>\n<head>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n    <title>Chute Wi-Fi Upload</title>\n    <style>\n        body { font-family: sans-serif; margin: 24px; max-width: 720px; }\n        input, textarea, button { box-sizing: border-box; display: block; margin: 12px 0; padding: 10px; width: 100%; }\n        textarea { min-height: 320px; font-family: monospace; }\n    </style>\n</head>\n<body>\n    <h1>Chute Wi-Fi Upload</h1>\n    <form id=\"paste-form\" method=\"post\" action=\"/upload\">\n        __PIN_FIELD__\n        <input name=\"name\" placeholder=\"File name\" value=\"Uploaded.conf\">\n        <textarea name=\"content\" placeholder=\"Paste configuration\" required></textarea>\n        <button type=\"submit\">Upload</button>\n    </form>\n</body>\n</html>"

        // The form="paste-form" attribute ties this input to the form wherever the template places
        // it.
        private const val PIN_FIELD_HTML = "<input type=\"text\" id=\"pin\" inputmode=\"numeric\" name=\"pin\" placeholder=\"6-digit PIN\" data-i18n-placeholder=\"pin.placeholder\" autocomplete=\"off\" maxlength=\"6\" form=\"paste-form\" required>"
    }
}
