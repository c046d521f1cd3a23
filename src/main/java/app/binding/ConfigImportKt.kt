package app.binding

import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormatDetector
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImporter
import com.CalreZa.KLNEKit.Configurations.Import.KLShareLinkImporter
import java.util.Locale

val knownClients = setOf("clash", "clashx", "mihomo", "stash", "surge", "sing-box", "chute")

/**
 * Pull the link out of a known client's `scheme://…?…url=TARGET` deep link.
 * The `url` parameter is used only when it holds an http(s) URL or a share
 * link; anything else is returned trimmed.
 */
fun unwrapShareLink(text: String?): String {
    val input = text?.trim().orEmpty()
    // Share links and http(s) URLs also contain "://", so they are returned as-is before the
    // scheme is read as a client name.
    if (input.isEmpty() || isShareLinkText(input) || isHttpUrl(input)) return input
    val schemeEnd = input.indexOf("://")
    if (schemeEnd <= 0) return input
    if (input.substring(0, schemeEnd).lowercase() !in knownClients) return input
    // The query runs from the first '?' to any '#'; with no '?' it is empty and no parameter
    // matches.
    val query = input.substringAfter('?', "").substringBefore('#')
    for (param in query.split('&')) {
        val eq = param.indexOf('=')
        if (eq < 0) continue
        val key = percentDecode(param.substring(0, eq))
        if (key.equals("url", ignoreCase = true)) {
            val value = percentDecode(param.substring(eq + 1)).trim()
            // The first url parameter holding a usable link wins; a url value that is neither
            // keeps the search going.
            if (isHttpUrl(value) || isShareLinkText(value)) return value
        }
    }
    return input
}

/** Writes the [General] section; [skipPrivateNetworks] also bypasses the proxy for private address ranges. */
fun StringBuilder.appendGeneralSection(skipPrivateNetworks: Boolean) {
    append("[General]").append('\n')
    append("loglevel = notify").append('\n')
    if (skipPrivateNetworks) {
        append("skip-proxy = 127.0.0.1, 192.168.0.0/16, 10.0.0.0/8, 172.16.0.0/12, 100.64.0.0/10, localhost, *.local")
            .append('\n')
    } else {
        append("skip-proxy = 127.0.0.1, localhost, *.local").append('\n')
    }
    append('\n')
}

fun percentDecode(text: String): String {
    if (text.indexOf('%') < 0) return text
    val bytes = java.io.ByteArrayOutputStream()
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        // A '%' needs two following hex digits, e.g. "%2F" becomes '/'; a trailing or malformed
        // '%' is copied literally.
        if (ch == '%' && i + 2 < text.length) {
            val hi = Character.digit(text[i + 1], 16)
            val lo = Character.digit(text[i + 2], 16)
            if (hi >= 0 && lo >= 0) {
                bytes.write(hi * 16 + lo)
                i += 3
                continue
            }
        }
        // Copy the literal run up to the next '%' as UTF-8 bytes.
        val next = text.indexOf('%', startIndex = i + 1)
        val slice = text.substring(i, if (next < 0) text.length else next)
        bytes.write(slice.toByteArray(Charsets.UTF_8))
        i = if (next < 0) text.length else next
    }
    // Bytes are decoded together, so "%C3%A9" gives "é"; if decoding throws, the input is returned
    // unchanged.
    return runCatching { bytes.toString(Charsets.UTF_8.name()) }.getOrDefault(text)
}

fun isHttpUrl(text: String?): Boolean {
    val value = text?.trim().orEmpty()
    val lower = value.lowercase()
    // The scheme test ignores case; the rest is taken from the original text.
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
    val withoutScheme = value.substringAfter("://")
    val authority = withoutScheme.substringBefore('/').substringBefore('?')
    return authority.isNotBlank()
}

/** Detects a file's format from its content and, if given, its source URL. */
fun detectFormat(content: String, sourceURL: String?): KLConfigImportFormat =
    KLConfigImportFormatDetector.detectFormatForContent(content, sourceURL)

/** Whether the text is a single-line share link. */
fun isShareLinkText(text: String?): Boolean {
    val cleaned = text?.trim().orEmpty()
    // Text spanning several lines never counts as one share link.
    if (cleaned.isEmpty() || '\n' in cleaned || '\r' in cleaned) return false
    return KLShareLinkImporter.isShareLink(cleaned)
}

/** Whether the text has a section header line or a #!MANAGED-CONFIG line. */
fun isManagedConfig(text: String): Boolean {
    for (line in text.lineSequence()) {
        val trimmed = line.trim()
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) return true
        if (trimmed.uppercase(Locale.ROOT).startsWith("#!MANAGED-CONFIG")) return true
    }
    return false
}

/** Imports the content in the format detected from it and [sourceURL]. */
fun importContent(content: String, sourceURL: String?): ImportResult =
    convert(content, detectFormat(content, sourceURL))

/**
 * Detect the format from the content alone; when that gives native but the
 * content is not a managed config, detect again with [sourceURL].
 */
fun importWithDetection(content: String, sourceURL: String?): ImportResult {
    val contentFormat = detectFormat(content, null)
    // A managed config stays native; only plain native content is detected again with the URL.
    val format = if (contentFormat == KLConfigImportFormat.NATIVE && !isManagedConfig(content)) {
        detectFormat(content, sourceURL)
    } else {
        contentFormat
    }
    return convert(content, format)
}

/**
 * Trims the AllowedIPs and drops empty ones; returns null for an empty or full
 * IPv4 tunnel, else the entries with a /32 or /128 prefix added where missing.
 */
fun toCidrList(allowedIPs: List<String>): ArrayList<String>? {
    val entries = allowedIPs.map { it.trim() }.filter { it.isNotEmpty() }
    if (entries.isEmpty() || "0.0.0.0/0" in entries ||
        ("0.0.0.0/1" in entries && "128.0.0.0/1" in entries)
    ) {
        return null
    }
    return entries.mapTo(ArrayList(entries.size)) {
        if ('/' in it) it else it + (if (':' in it) "/128" else "/32")
    }
}

fun convert(content: String, format: KLConfigImportFormat): ImportResult {
    // A whole WireGuard .conf: build a profile around its node. Its AllowedIPs
    // become IP-CIDR rules to the node with FINAL,DIRECT; for a full tunnel
    // everything goes FINAL to the node.
    if (format == KLConfigImportFormat.WIREGUARD_CONF) {
        val result = KLConfigImporter.importWireGuardConf(content, null)
        if (result.errors.isNotEmpty()) throw ValidationException(result.errors)
        val peer = result.convertedText?.trim().orEmpty().ifEmpty { null }
            ?: throw ValidationException(listOf("conversion produced no output"))
        // Only the first policy is used, and it must have a name for the rules to target.
        val policy = result.configuration?.policies?.firstOrNull()?.takeIf { it.name.isNotBlank() }
            ?: throw ValidationException(listOf("the WireGuard file produced no node"))
        val name = policy.name
        val cidrs = toCidrList(policy.tranOptions.allowedIPs)

        val managed = buildString {
            // Private ranges bypass the proxy only for a full tunnel.
            appendGeneralSection(cidrs == null)
            append(peer.trim()).append('\n').append('\n')
            append("[Rule]").append('\n')
            if (cidrs == null) {
                append("FINAL,").append(name).append('\n')
            } else {
                for (cidr in cidrs) {
                    append(if (":" in cidr) "IP-CIDR6" else "IP-CIDR")
                        .append(",").append(cidr).append(",").append(name).append('\n')
                }
                append("FINAL,DIRECT").append('\n')
            }
        }

        return ImportResult(
            content = managed,
            warnings = result.warnings,
            unsupportedFields = result.unsupportedFields,
            converted = true,
            wireGuard = WireGuardImport(
                routedNetworks = toCidrList(policy.tranOptions.allowedIPs),
                nodeName = policy.name
            )
        )
    }

    if (format != KLConfigImportFormat.NATIVE) {
        val result = KLConfigImporter.importConfig(content, format)
        if (result.errors.isNotEmpty()) throw ValidationException(result.errors)
        val out = result.convertedText ?: throw ValidationException(listOf("conversion produced no output"))
        return ImportResult(out, warnings = result.warnings, unsupportedFields = result.unsupportedFields, converted = true)
    }

    if (!isManagedConfig(content)) {
        // A parse failure is treated like no result, so the content falls through unchanged.
        val parsed = runCatching { KLShareLinkImporter.importShareLinkList(content) }
        val share = parsed.getOrNull()
        // Warnings without policies raise the errors, or the warnings when there are no errors.
        if (share != null && (share.policies.isNotEmpty() || share.warnings.isNotEmpty())) {
            if (share.policies.isEmpty()) {
                throw ValidationException(share.errors.ifEmpty { share.warnings })
            }
            // A single share link also gets a file name from its first policy.
            val fromFile = isShareLinkText(content)
            val policies = share.policies
            val policyLines = share.policyLines
            val names = policies.mapNotNull { it.name.ifBlank { null } }

            var name = "DIRECT"
            val managed = buildString {
                appendGeneralSection(skipPrivateNetworks = true)
                append("[Proxy]\n")
                for (line in policyLines) append(line).append('\n')
                if (names.size > 1) {
                    // The group name must not clash with a proxy name.
                    name = "Proxy"
                    // Example: with proxies "Proxy" and "Proxy 2" the group becomes "Proxy 3".
                    var suffix = 2
                    while (name in names) {
                        name = "Proxy $suffix"
                        suffix++
                    }
                    append('\n').append("[Proxy Group]\n")
                    append("$name = select, ${names.joinToString(", ")}\n")
                } else {
                    name = names.firstOrNull() ?: "DIRECT"
                }
                append('\n').append("[Rule]\n")
                append("FINAL,$name\n")
            }

            val suggestedFileName = if (fromFile) {
                // Path separators become '-' and a leading '.' is refused, e.g. "HK/01" gives
                // "HK-01.conf".
                val base = share.policies.firstOrNull()?.name
                    ?.replace('/', '-')?.replace('\\', '-')?.trim().orEmpty()
                if (base.isNotEmpty() && !base.startsWith('.')) {
                    if (base.endsWith(".conf", ignoreCase = true)) base else "$base.conf"
                } else {
                    null
                }
            } else {
                null
            }

            return ImportResult(
                content = managed,
                warnings = share.warnings,
                unsupportedFields = emptyList(),
                shareLinkCount = share.policies.size,
                converted = true,
                singleShareLink = fromFile,
                suggestedName = suggestedFileName
            )
        }
    }

    // Native configs, and text that is not a share list, are returned unchanged with converted
    // false.
    return ImportResult(content, warnings = emptyList(), unsupportedFields = emptyList(), converted = false)
}
