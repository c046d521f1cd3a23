/*
 * Turns downloaded subscription text or a pasted link into a saved configuration document, naming
 * the file after the URL's last path segment. lastPathSegment strips the query, fragment, scheme
 * and authority, then strictly percent-decodes what is left; configFileName builds on it. Both
 * import paths pass the content to the binding importers. They prefer the importer's suggested
 * name when one exists, and save through the repository under a name from generateUniqueFileName.
 */
package app.chute.core

import app.binding.ImportResult
import app.binding.importContent
import app.binding.importWithDetection
import app.transport.ConfigurationRepository
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale

internal object ConfigImporter {
    private val schemePattern = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")
    private val configExtensions = setOf("yaml", "yml", "json")

    fun lastPathSegment(url: String): String? {
        val withoutFragment = url.substringBefore('#').substringBefore('?')
        val withoutScheme = schemePattern.find(withoutFragment)?.let { withoutFragment.substring(it.value.length) } ?: withoutFragment
        // An authority with no slash after it, such as "//host", leaves no path, so the result is
        // null.
        val authority = if (withoutScheme.startsWith("//")) {
            val slash = withoutScheme.indexOf('/', 2)
            if (slash < 0) "" else withoutScheme.substring(slash)
        } else {
            withoutScheme
        }
        val segment = authority.split('/').lastOrNull { it.isNotEmpty() } ?: return null
        val decoded = if ('%' in segment) {
            decodePercentEscapes(segment) ?: segment
        } else {
            segment
        }
        // Decoding can bring back a '/' through %2F, so only the text after the last decoded slash
        // is kept. A decoded backslash rejects the name outright.
        val trimmed = decoded.trim().substringAfterLast('/')
        if (trimmed.isBlank() || '\\' in trimmed) return null
        return trimmed
    }

    // Strict percent-decoding: '+' stays as is, and any malformed escape or invalid UTF-8 yields null.
    private fun decodePercentEscapes(segment: String): String? {
        val buffer = ByteArrayOutputStream()
        var index = 0
        while (index < segment.length) {
            if (segment[index] != '%') {
                // Plain runs are copied as UTF-8 bytes up to the next '%', so they and the decoded
                // escapes share one byte buffer that is decoded at the end.
                val end = segment.indexOf('%', index).takeIf { it >= 0 } ?: segment.length
                buffer.write(segment.substring(index, end).toByteArray(Charsets.UTF_8))
                index = end
                continue
            }
            // A '%' needs two characters after it. "ab%4" fails here, and the caller then keeps
            // the raw segment.
            if (index + 2 >= segment.length) return null
            val high = Character.digit(segment[index + 1], 16)
            val low = Character.digit(segment[index + 2], 16)
            if (high < 0 || low < 0) return null
            buffer.write(high * 16 + low)
            index += 3
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buffer.toByteArray()))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    fun lastPathSegmentOr(url: String, fallback: String): String = lastPathSegment(url) ?: fallback

    fun configFileName(url: String, suggested: String, converted: Boolean): String {
        val name = lastPathSegment(url)?.takeIf { !it.startsWith('.') } ?: suggested
        // An extension counts only after a dot that is not the first character, and only if it is
        // non-empty with no space or slash. Otherwise ".conf" is appended.
        val extension = name.lastIndexOf('.').takeIf { it > 0 }?.let { index ->
            name.substring(index + 1).takeIf { it.isNotEmpty() && ' ' !in it && '/' !in it }
        }
        if (extension == null) return "$name.conf"
        val lower = extension.lowercase(Locale.ROOT)
        // Matching ignores case, so "sub.YAML" becomes "sub.conf".
        if (lower in configExtensions) return name.dropLast(extension.length + 1) + ".conf"
        // Converted content swaps any other extension for ".conf", so "list.txt" becomes
        // "list.conf". Unconverted names keep an unknown extension.
        if (converted && !extension.equals("conf", ignoreCase = true)) return name.dropLast(extension.length + 1) + ".conf"
        return name
    }

    fun normalizeFileName(input: String, forceExtension: Boolean): String {
        val cleaned = input.trim().takeIf { it.isNotEmpty() && !it.startsWith('.') } ?: "Imported.conf"
        // "a.b.txt" becomes "a.b.conf". "notes" becomes "notes.conf", since substringBeforeLast
        // returns the whole string when there is no dot.
        return if (forceExtension) cleaned.substringBeforeLast('.') + ".conf" else cleaned
    }

    fun importSubscription(repository: ConfigurationRepository, url: String, raw: String): LinkDownload {
        val imported: ImportResult = importWithDetection(raw, lastPathSegmentOr(url, "Downloaded.conf"))
        val importedContent = imported.content
        val wasConverted = imported.converted
        val suggestedFileName = imported.suggestedName
        val requestedName = suggestedFileName
            ?: configFileName(url, "Downloaded.conf", wasConverted)
        // Only unconverted content gets a first line naming the source URL.
        val content = if (wasConverted) {
            importedContent
        } else {
            "#!MANAGED-CONFIG $url\n$importedContent"
        }
        val document = repository.saveConfiguration(repository.generateUniqueFileName(requestedName), content, false)
        return LinkDownload(document, imported)
    }

    fun importLink(repository: ConfigurationRepository, link: String, suggestedName: String): LinkDownload {
        val converted = importContent(link, suggestedName)
        val suggestedFileName = converted.suggestedName
        val requestedName = suggestedFileName ?: suggestedName
        val document = repository.saveConfiguration(repository.generateUniqueFileName(requestedName), converted.content, false)
        return LinkDownload(document, converted)
    }
}
