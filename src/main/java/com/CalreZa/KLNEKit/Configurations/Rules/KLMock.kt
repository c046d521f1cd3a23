/*
 * Parses one mock rule line into a URL regex, a body source, a status code and extra headers, then
 * builds a complete raw HTTP response for requests that match. The constructor tokenises the rule
 * with splitMockTokens and strips each parameter's quotes with quotedValueOfParam. Depending on
 * data-type it then fills contentData, contentPath or value, and decodes base64 through
 * base64DecodeBytes. At request time, matches tests the request path against the compiled regex.
 * mockDataWith then gets the body from mockData, substitutes template tokens and puts a generated
 * response header in front. toString writes the rule back out in the same syntax the constructor
 * parses.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPPipeline
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64

class KLMock : KLLine {
    companion object {
        // 1x1 GIF89a (43 bytes).
        private val TINY_GIF = byteArrayOf(
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61,                       // GIF89a
            0x01, 0x00, 0x01, 0x00,                                   // 1x1
            0x80.toByte(), 0x00, 0x00,                                // GCT 2-color
            0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0x00, 0x00, 0x00,
            0x21, 0xF9.toByte(), 0x04, 0x00, 0x00, 0x00, 0x00, 0x00,  // GCE
            0x2C,                                                     // Image Descriptor
            0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00,
            0x02, 0x02, 0x44, 0x01, 0x00,                             // LZW-min=2, data
            0x3B                                                      // Trailer
        )
    }

    var id: Int = 0
    var type: KLURLRewriteType = KLURLRewriteType.Unknown
    var urlRegex: String = ""
    /**
     * Mock body as text; filled from `contentData` when raw bytes are present.
     */
    var value: String = ""
    /** Path to a local file when the mock is configured with `data="<path>"`. */
    var contentPath: String = ""
    /** Lowercase configured `data-type` (`"text"`, `"base64"`, `"tiny-gif"`, `"file"`). */
    var dataType: String? = null
    /** Raw mock body bytes (used for base64 / text / tiny-gif). */
    var contentData: ByteArray? = null
    var header: Map<String, String> = mapOf()
    /** Configured status-code; `0` or less falls back to 200 in the response. */
    var statusCode: Int = 200
    /**
     * Compiled once in the constructor and left null when the constructor returns early with an
     * error, so matches then returns false.
     */
    private var regex: Regex? = null

    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment)

    /** Parses a mock rule line. */
    constructor(lineNum: Int = 0, oriString: String, noComment: Boolean = false) : super(lineNum, oriString, noComment) {
        val (content, comment) = KLLine.contentOfSpaceSeparatedLine(oriString, true)
        if (!noComment) this.comment = comment

        val split1 = splitMockTokens(content)
        // A rule needs the regex plus at least one more token, or a trailing space after a lone
        // regex; a lone regex with no trailing space sets "Mock illegal".
        val isFirstURLRegex = split1.count() >= 2 || content.endsWith(" ")
        if (split1.isEmpty() || !isFirstURLRegex) {
            error = "Mock illegal"
            return
        }
        if (split1[0].isEmpty()) {
            error = "Mock empty"
            return
        }

        urlRegex = split1[0]
        // Compiled case-insensitively; matches uses Regex.matches, so the whole path must match,
        // not just a substring.
        regex = urlRegex.toRegex(setOf(RegexOption.IGNORE_CASE))

        var dataFilePath: String? = null
        var base64String: String? = null
        var dataTypeRaw: String? = null
        var statusCodeRaw: String? = null
        var headerString: String? = null
        // Parameters are recognised by prefix. A repeated parameter overwrites the earlier one,
        // and an unknown token only logs a warning and is otherwise ignored.
        for (token in split1.drop(1)) {
            if (token.startsWith("data=")) {
                // A bare `data=` makes quotedValueOfParam return null, which becomes an empty
                // string here, so the data-type branches below still see a value.
                dataFilePath = quotedValueOfParam(token, "data=") ?: ""
            } else if (token.startsWith("base64=")) {
                base64String = quotedValueOfParam(token, "base64=")
            } else if (token.startsWith("header=")) {
                headerString = quotedValueOfParam(token, "header=")
            } else if (token.startsWith("data-type=")) {
                // Lowercased, so `Text` and `TEXT` select the same branch below.
                dataTypeRaw = quotedValueOfParam(token, "data-type=")?.lowercase()
            } else if (token.startsWith("status-code=")) {
                statusCodeRaw = quotedValueOfParam(token, "status-code=")
            } else {
                val level = KLLogLevel.Warning
                // The warning is sent only when Warning is within the file log level and log
                // sections are not set to None; the token is passed through redactedString with 64
                // as the length argument.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Mock error, unknown parameter: '${KLLogManager.redactedString(token, 64)}'" },
                        level
                    )
                }
            }
        }

        // Materialise the body bytes according to data-type.
        when (dataTypeRaw) {
            "text" -> {
                dataType = "text"
                // With data-type=text, the `data=` value is the body itself, not a path; e.g.
                // `data="hello"` gives the 5 UTF-8 bytes of `hello`.
                contentData = (dataFilePath ?: "").toByteArray(Charsets.UTF_8)
            }
            "base64" -> {
                dataType = "base64"
                // An empty value or a failed decode leaves contentData null.
                dataFilePath?.takeIf { it.isNotEmpty() }?.let { contentData = base64DecodeBytes(it) }
            }
            "file" -> {
                dataType = "file"
                // Only the path is stored; the file is read by mockData on every request.
                contentPath = dataFilePath ?: ""
            }
            "tiny-gif" -> {
                dataType = "tiny-gif"
                // A copy is stored, so changes to contentData cannot reach the shared companion
                // array.
                contentData = TINY_GIF.copyOf()
            }
            // With no data-type, `data=` is taken as a file path and dataType stays null.
            null, "" -> {
                // Legacy form: `data="<path>"` → file load
                dataFilePath?.let { contentPath = it }
            }
            else -> {
                error = "Mock illegal data-type (file, text, base64 or tiny-gif)"
                // Unlike the earlier early returns, this sets error and then throws, so
                // construction fails instead of producing an object.
                throw Exception(error)
            }
        }

        // Legacy `base64="..."` form (independent of data-type).
        base64String?.takeIf { it.isNotEmpty() }?.let { contentData = base64DecodeBytes(it) }

        // Keep the body as text too.
        contentData?.let { value = it.toString(Charsets.UTF_8) }

        // Status-code override.
        statusCodeRaw?.takeIf { it.isNotEmpty() }?.let {
            // Non-numeric input becomes 0 and is checked against FINAL_STATUS_CODES like any other
            // number; a value outside that set sets error and throws.
            val parsed = it.toIntOrNull() ?: 0
            if (parsed in KLHTTPPipeline.FINAL_STATUS_CODES) {
                statusCode = parsed
            } else {
                error = "Mock illegal status-code"
                throw Exception(error)
            }
        }

        // Custom headers: `|`-separated `Name: Value` (or base64 with newline-separated lines).
        headerString?.let {
            val headers = mutableMapOf<String, String>()
            fun parseLine(line: String) {
                // The line is split at the first colon only, so `X-A: b:c` gives the name `X-A`
                // and the value ` b:c` with its leading space. Lines with no colon or an empty
                // name are dropped, and a repeated name overwrites the earlier one.
                val colonIndex = line.indexOf(':')
                if (colonIndex >= 0) {
                    val name = line.substring(0, colonIndex)
                    val headerValue = line.substring(colonIndex + 1)
                    if (name.isNotEmpty()) headers[name] = headerValue
                }
            }
            // A colon anywhere selects the plain form; otherwise the value is treated as base64,
            // whose alphabet has no colon.
            if (":" in it) {
                // Plain text form: "Name: Value|Name2: Value2"
                it.split("|").forEach { h -> parseLine(h) }
            } else if (it.isNotEmpty()) {
                // Base64-encoded form.
                val decoded = base64DecodeBytes(it)
                    ?.toString(Charsets.UTF_8)
                    ?.replace("\u0000", "")
                    ?: ""
                // NUL characters are removed before splitting on newlines, matching the
                // `Name:Value\n` lines plus trailing NUL that toString encodes. The empty last
                // line has no colon and is dropped.
                decoded.split("\n").forEach { h -> parseLine(h) }
            }
            // Replaced only when `header=` is present; an empty or undecodable value results in an
            // empty map.
            header = headers
        }
    }

    /** Secondary constructor accepting only the raw rule string. */
    constructor(oriString: String) : this(-1, oriString, false)

    // MARK: - Matching

    fun matches(header: KLHTTPHeader): Boolean {
        // A null or empty path never matches.
        val url = header.path?.takeUnless { it.isEmpty() } ?: return false
        return regex?.matches(url) == true
    }

    // MARK: - Body resolution

    /** Mock body — raw bytes, string fallback, or file contents. */
    fun mockData(): ByteArray? {
        // Body precedence is contentData, then value, then the file at contentPath. The
        // constructor derives value only from contentData, so the value branch is reached only
        // when value is assigned after construction.
        contentData?.let { return it }
        if (value.isNotEmpty()) return value.toByteArray(Charsets.UTF_8)
        if (contentPath.isNotEmpty()) {
            val file = File(contentPath)
            // The file is read on every call; a missing file or a directory gives null, and then
            // no response is built.
            if (file.exists() && file.isFile) return file.readBytes()
        }
        return null
    }

    /**
     * Produce the final mock response bytes (header + body), applying {{...}}
     * template substitution from the inbound request path/host/method/ua.
     * Returns `null` if the mock has no body.
     */
    fun mockDataWith(header: KLHTTPHeader): ByteArray? {
        // When there is no body, no response is built at all, rather than an empty 200.
        var bodyData = mockData() ?: return null
        // Substitute template variables when the body decodes as UTF-8.
        bodyData = applyTemplateVariables(bodyData, header)

        val mockHeader = KLHTTPHeader().apply {
            isResponse = true
            httpVersion = "HTTP/1.1"
            // A statusCode of 0 or below falls back to 200; the reason phrase is looked up for the
            // final code.
            code = this@KLMock.statusCode.takeIf { it > 0 } ?: 200
            status = KLHTTPPipeline.reasonPhrase(code ?: 200)
        }
        // Only tiny-gif mocks get an automatic `Content-Type: image/gif`, and only when no
        // configured header already names Content-Type in any letter case.
        if (dataType == "tiny-gif" && !this.header.keys.any { it.equals("Content-Type", true) }) {
            mockHeader.add("image/gif", "Content-Type")
        }
        // Configured headers are added after the automatic one; add takes the value first and the
        // name second.
        for ((name, headerValue) in this.header) mockHeader.add(headerValue, name)
        // Set after substitution, so the length counts the substituted bytes; e.g. a body
        // `{{host}}` (8 bytes) with host `a.com` is sent as 5 bytes.
        mockHeader.contentLength = bodyData.size
        mockHeader.add("close", "Connection")
        // The serialised header bytes are followed directly by the body bytes.
        return mockHeader.toData() + bodyData
    }

    /**
     * Substitute the `{{url}}` / `{{host}}` / `{{path}}` / `{{method}}`
     * / `{{ua}}` tokens against the source request.
     */
    private fun applyTemplateVariables(data: ByteArray, header: KLHTTPHeader): ByteArray {
        // The strict decoder fails on malformed UTF-8, so binary bodies such as the GIF are
        // returned untouched instead of being corrupted by replacement characters.
        val text = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        }.getOrNull() ?: return data
        if (!text.contains("{{")) return data

        val url = header.path ?: ""
        val host = header.host ?: ""
        // Falls back to the full url when relativePath gives null.
        val path = header.relativePath() ?: url
        val method = header.method ?: "GET"
        val ua = header.headerFor("User-Agent") ?: ""

        // The replacements run in order, so a substituted value that contains a later token is
        // replaced again; e.g. a url containing `{{host}}` has that text turned into the host.
        val substituted = text
            .replace("{{url}}", url)
            .replace("{{host}}", host)
            .replace("{{path}}", path)
            .replace("{{method}}", method)
            .replace("{{ua}}", ua)
        return substituted.toByteArray(Charsets.UTF_8)
    }

    // MARK: - Helpers

    /**
     * Tokenise the configuration body on whitespace, preserving layout inside
     * double-quoted strings, so spaces inside quotes do not split the token.
     */
    private fun splitMockTokens(line: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        // After a backslash, the next character is appended as-is, so it can neither toggle
        // quoting nor split the token; the backslash itself is kept.
        var escaping = false
        for (c in line) {
            if (escaping) {
                current.append(c)
                escaping = false
                continue
            }
            if (c == '\\') {
                current.append(c)
                escaping = true
                continue
            }
            if (c == '"') {
                // Quotes stay in the token so that quotedValueOfParam can strip them later.
                inQuotes = !inQuotes
                current.append(c)
                continue
            }
            // Runs of whitespace never produce empty tokens.
            if (c.isWhitespace() && !inQuotes) {
                if (current.isNotEmpty()) {
                    tokens.add(current.toString())
                    current.setLength(0)
                }
            } else {
                current.append(c)
            }
        }
        if (current.isNotEmpty()) tokens.add(current.toString())
        return tokens
    }

    /** Slice `param="..."` and strip surrounding quotes, preserving raw whitespace. */
    private fun quotedValueOfParam(token: String, param: String): String? {
        // A token that is just the prefix, such as `data=`, gives null.
        if (token.length <= param.length) return null
        val after = token.substring(param.length)
        if (after.isEmpty()) return after
        if (after[0] != '"') return after
        // A lone opening quote, as in `data="`, gives an empty string.
        if (after.length < 2) return ""
        // Drops the first and last character on the assumption that the value ends in a quote;
        // e.g. `"a b"` gives `a b`. Escapes inside are not unescaped.
        return after.substring(1, after.length - 1)
    }

    /** URL-safe / standard base64 decoder tolerant of missing padding. */
    private fun base64DecodeBytes(value: String): ByteArray? {
        // URL-safe `-` and `_` are mapped to the standard `+` and `/`.
        val cleaned = value.trim()
            .replace("-", "+")
            .replace("_", "/")
        // Pads to a multiple of 4; e.g. a length of 6 gets two `=` and a length of 8 gets none.
        // Any decode error gives null.
        val padding = (4 - cleaned.length % 4) % 4
        val padded = cleaned + "=".repeat(padding)
        // The MIME decoder skips characters outside the base64 alphabet, such as line breaks.
        return runCatching { Base64.getMimeDecoder().decode(padded) }.getOrNull()
    }

    override fun toString(): String {
        var s = urlRegex
        // Reconstruct the body fragment in the most compact form available.
        when {
            dataType == "text" -> {
                val body = contentData?.toString(Charsets.UTF_8) ?: ""
                // A text body containing a quote or a backslash is written as base64, since the
                // quoted `data=` form would not read it back unchanged.
                s += if ('"' in body || '\\' in body) {
                    " base64=\"${Base64.getEncoder().encodeToString(body.toByteArray(Charsets.UTF_8))}\""
                } else {
                    " data-type=text data=\"$body\""
                }
            }
            dataType == "tiny-gif" -> s += " data-type=tiny-gif"
            // File paths, whether from data-type=file or the form without a data-type, are written
            // without data-type and parse back into contentPath.
            contentPath.isNotEmpty() -> s += " data=\"$contentPath\""
            else -> {
                // Covers base64 bodies and bodies whose dataType is null; an empty body writes no
                // body parameter.
                val bytes = contentData ?: value.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
                if (bytes != null && bytes.isNotEmpty()) {
                    val encoded = Base64.getEncoder().encodeToString(bytes)
                    s += " base64=\"$encoded\""
                }
            }
        }
        // A status code of 200, or 0 and below, is omitted, since both produce 200 in the
        // response.
        if (statusCode > 0 && statusCode != 200) {
            s += " status-code=$statusCode"
        }
        if (header.isNotEmpty()) {
            // Headers are written as `Name:Value` lines plus a NUL and then base64-encoded; values
            // keep any leading space, so the decode path rebuilds the same map.
            val headerStr = header.entries.joinToString("") { "${it.key}:${it.value}\n" } + "\u0000"
            s += " header=\"${KLUtils.base64Encode(headerStr)}\""
        }
        comment?.takeIf { it.isNotEmpty() }?.let { s += " // $it" }
        return s
    }
}
