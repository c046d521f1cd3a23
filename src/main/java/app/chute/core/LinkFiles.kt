/*
 * Derives file names from URLs and stores fetched or linked configuration text through the
 * repository. fileNameFromUrl strips the fragment, query, scheme and host, then percent-decodes
 * the last path segment. ensureConfExtension and sanitizeFileName turn names into ".conf" names.
 * Both download methods pass content through ImportUtils and prefer its suggested name. They then
 * get a unique name from the repository, save, and return the saved result with the conversion.
 */
package app.chute.core

import app.transport.ConfigurationRepository
import app.convert.ImportUtils
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

internal object LinkFiles {
    fun fileNameFromUrlOr(url: String, fallback: String): String {
        return fileNameFromUrl(url) ?: fallback
    }

    fun ensureConfExtension(url: String, fallback: String, isOther: Boolean): String {
        // A name starting with a dot counts as absent, so the fallback is used instead.
        val fromSrc = fileNameFromUrl(url)?.takeIf { !it.startsWith('.') }
        val baseFromSrc = fromSrc ?: fallback

        val dot = baseFromSrc.lastIndexOf('.')
        // No usable extension means no dot, a leading dot or a trailing dot; for example "list."
        // becomes "list..conf".
        if (dot <= 0 || dot == baseFromSrc.length - 1) {
            return "$baseFromSrc.conf"
        }

        val ext = baseFromSrc.substring(dot + 1)
        // A space or slash after the last dot means it is not an extension separator, so "v1.2
        // beta" becomes "v1.2 beta.conf".
        if (ext.contains(' ') || ext.contains('/')) {
            return "$baseFromSrc.conf"
        }

        val extLower = ext.lowercase()
        return when {
            // yaml, yml and json are always replaced, so "a.YAML" becomes "a.conf". Other
            // extensions are replaced only when isOther is set; otherwise "a.txt" stays unchanged.
            extLower in CONFIG_EXTENSIONS -> baseFromSrc.dropLast(ext.length + 1) + ".conf"
            isOther && !ext.equals("conf", ignoreCase = true) -> baseFromSrc.dropLast(ext.length + 1) + ".conf"
            else -> baseFromSrc
        }
    }

    fun sanitizeFileName(s: String, hasPreview: Boolean): String {
        val base = s.trim()
            .takeIf { it.isNotBlank() && !it.startsWith('.') }
            ?: "Imported.conf"

        return if (hasPreview) {
            // Passing base as the missing-delimiter value keeps dotless names whole, so
            // "my.list.yaml" becomes "my.list.conf" and "feed" becomes "feed.conf".
            val stem = base.substringBeforeLast('.', base)
            "$stem.conf"
        } else {
            base
        }
    }

    fun downloadFromUrl(repository: ConfigurationRepository, url: String, entry: String): LinkDownload {
        val conversion = ImportUtils.importAuto(entry, fileNameFromUrlOr(url, "Downloaded.conf"))
        val downloadedConfig = conversion.content
        val isOther = conversion.converted
        val suggestedName = conversion.suggestedName

        val initialName = suggestedName ?: ensureConfExtension(url, "Downloaded.conf", isOther)
        // Only unconverted content gets a first-line header holding the source URL; converted
        // content is stored exactly as ImportUtils produced it.
        val storedContent = if (!isOther) {
            "#!MANAGED-CONFIG $url\n$downloadedConfig"
        } else {
            downloadedConfig
        }

        val finalName = repository.generateUniqueFileName(initialName)
        val saved = repository.saveConfiguration(finalName, storedContent, false)

        return LinkDownload(saved, conversion)
    }

    fun downloadFromLink(
        repository: ConfigurationRepository,
        link: String,
        fileName: String,
    ): LinkDownload {
        // Unlike downloadFromUrl, the given fileName is used unchanged when nothing is suggested,
        // and no header is added.
        val conversion = ImportUtils.importWithDetectedFormat(link, fileName)
        val suggested = conversion.suggestedName
        val baseName = suggested ?: fileName
        val finalName = repository.generateUniqueFileName(baseName)
        val saved = repository.saveConfiguration(finalName, conversion.content, false)
        return LinkDownload(saved, conversion)
    }

    // Last non-empty path segment of the URL, percent-decoded when possible.
    fun fileNameFromUrl(url: String): String? {
        // The fragment is cut before the query, so "…/a.conf?x=1#y" yields "a.conf".
        val withoutFragment = url.substringBefore('#')
        val withoutQuery = withoutFragment.substringBefore('?')
        val withoutScheme = SCHEME_PATTERN.find(withoutQuery)
            ?.let { withoutQuery.substring(it.value.length) }
            ?: withoutQuery
        val path = withoutScheme.takeIf { it.startsWith("//") }
            ?.indexOf('/', startIndex = 2)
            ?.takeIf { it >= 0 }
            ?.let { withoutScheme.substring(it) }
            ?: withoutScheme.takeIf { !it.startsWith("//") }
            ?: ""
        // Empty segments are skipped, so a trailing slash still yields the segment before it.
        val last = path.split('/').lastOrNull { it.isNotEmpty() } ?: return null
        val decoded = if (last.contains('%')) percentDecode(last) else last
        // The raw segment is kept when decoding fails. A decoded "%2F" can add slashes, so only
        // the text after the last one survives, and names with backslashes are rejected.
        return (decoded ?: last)
            .trim()
            .substringAfterLast('/')
            .takeIf { it.isNotBlank() && !it.contains('\\') }
    }

    private fun percentDecode(value: String): String? {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            when (value[i]) {
                '%' -> {
                    // An escape needs two following hex digits; a truncated or non-hex escape
                    // makes the whole decode return null.
                    if (i + 2 >= value.length) return null
                    val hi = Character.digit(value[i + 1], 16)
                    val lo = Character.digit(value[i + 2], 16)
                    if (hi < 0 || lo < 0) return null
                    out.write((hi shl 4) or lo)
                    i += 3
                }

                else -> {
                    // Literal runs are copied as UTF-8 bytes up to the next '%', so text and
                    // escapes join into one byte stream.
                    val next = value.indexOf('%', i).let { if (it < 0) value.length else it }
                    out.write(value.substring(i, next).toByteArray(Charsets.UTF_8))
                    i = next
                }
            }
        }

        return try {
            // With REPORT, invalid UTF-8 such as a lone "%FF" yields null instead of replacement
            // characters.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(out.toByteArray()))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    private val SCHEME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

    private val CONFIG_EXTENSIONS = setOf("yaml", "yml", "json")
}
