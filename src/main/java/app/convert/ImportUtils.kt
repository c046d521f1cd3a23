package app.convert

import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormatDetector
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImporter
import com.CalreZa.KLNEKit.Configurations.Import.KLShareLinkImporter
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Converts imported profiles, share links, and WireGuard files into the native configuration format.
 *
 * Native content that already has sections is kept as it is; native content made of share
 * links is rebuilt into a profile; other formats go through the conversion engine.
 */
object ImportUtils {
    /** Client URL schemes whose `url` parameter [unwrapUrl] resolves. */
    val SUPPORTED_CLIENTS = setOf("clash", "clashx", "mihomo", "stash", "surge", "sing-box", "chute")

    /** Builds the general section plus the local bypass rule. */
    fun appendGeneralSection(builder: StringBuilder, ipv6Enabled: Boolean) {
        builder.append("[General]\n")
        builder.append("loglevel = notify\n")
        // The flag only chooses whether the private ranges are added to skip-proxy.
        builder.append(
            if (ipv6Enabled) "skip-proxy = 127.0.0.1, 192.168.0.0/16, 10.0.0.0/8, " +
                "172.16.0.0/12, 100.64.0.0/10, localhost, *.local\n"
            else "skip-proxy = 127.0.0.1, localhost, *.local\n",
        )
        builder.append('\n')
    }

    /** Runs the conversion engine; throws [ImportException] when it reports errors. */
    fun convert(
        content: String,
        format: KLConfigImportFormat,
    ): Result {
        if (format == KLConfigImportFormat.WIREGUARD_CONF) {
            // A WireGuard file becomes a standalone native config, the rules routing the
            // node's networks to it.
            val wg = KLConfigImporter.importWireGuardConf(content, null)
            if (wg.errors.isNotEmpty()) throw ImportException(wg.errors)
            val converted = wg.convertedText?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw ImportException(listOf("conversion produced no output"))
            // Only the first policy is used. Its name is the rule target, so a blank name is
            // rejected.
            val node = wg.configuration?.policies?.firstOrNull()?.takeUnless { it.name.isBlank() }
                ?: throw ImportException(listOf("the WireGuard file produced no node"))
            val name = node.name
            val networks = toCidrList(node.tranOptions.allowedIPs)
            val builder = StringBuilder()
            // A node that takes all traffic leaves the private networks direct.
            appendGeneralSection(builder, ipv6Enabled = networks == null)
            builder.append(converted.trim()).append('\n').append('\n')
            builder.append("[Rule]\n")
            if (networks == null) {
                builder.append("FINAL,$name").append('\n')
            } else {
                // A cidr rule per routed network, and FINAL to DIRECT for everything else.
                for (cidr in networks) {
                    // A colon marks an IPv6 network.
                    builder.append(if (cidr.contains(':')) "IP-CIDR6," else "IP-CIDR,")
                        .append(cidr).append(',').append(name).append('\n')
                }
                builder.append("FINAL,DIRECT").append('\n')
            }
            return Result(
                content = builder.toString(),
                warnings = wg.warnings,
                unsupportedFields = wg.unsupportedFields,
                converted = true,
                wireGuard = WireGuardImport(
                    nodeName = node.name,
                    routedNetworks = toCidrList(node.tranOptions.allowedIPs),
                ),
            )
        }
        if (format == KLConfigImportFormat.NATIVE) {
            // Content that already has sections is kept as it is.
            if (isManagedConfig(content)) return Result(content, emptyList(), emptyList(), converted = false)
            // Otherwise the content may be a list of share links; a failed import keeps it as it is.
            val shareLinks = runCatching { KLShareLinkImporter.importShareLinkList(content) }.getOrNull()
                ?.takeIf { it.policies.isNotEmpty() || it.warnings.isNotEmpty() }
            if (shareLinks != null) {
                // Warnings without any policy still fail the import.
                if (shareLinks.policies.isEmpty()) {
                    // No entry converted; report the errors, or the warnings when there are none.
                    throw ImportException(shareLinks.errors.ifEmpty { shareLinks.warnings })
                }
                val singleLink = isShareLink(content)
                // Nodes with blank names are left out of the group; with no named node the final
                // rule goes to DIRECT.
                val names = shareLinks.policies.mapNotNull { node ->
                    node.name.takeIf(String::isNotBlank)
                }
                val builder = StringBuilder()
                appendGeneralSection(builder, ipv6Enabled = true)
                builder.append("[Proxy]").append('\n')
                for (line in shareLinks.policyLines) builder.append(line).append('\n')
                // Several named nodes are offered through a select group under the first free "Proxy" name.
                val finalTarget: String
                if (names.size > 1) {
                    // This tries "Proxy", then "Proxy 2", "Proxy 3" and so on, so the group never
                    // takes a node's name. It always ends because the list of names is finite.
                    val groupName = generateSequence(1) { it + 1 }
                        .map { if (it == 1) "Proxy" else "Proxy $it" }
                        .first { it !in names }
                    builder.append('\n').append("[Proxy Group]").append('\n')
                    builder.append("$groupName = select, ${names.joinToString(", ")}").append('\n')
                    finalTarget = groupName
                } else {
                    finalTarget = names.firstOrNull() ?: "DIRECT"
                }
                val text = builder.append('\n').append("[Rule]").append('\n')
                    .append("FINAL,$finalTarget").append('\n').toString()
                // A single share link suggests its name as the file name.
                val fileName = if (!singleLink) null else shareLinks.policies.firstOrNull()?.name
                    ?.replace('/', '-')?.replace('\\', '-')?.trim()
                    ?.takeIf { it.isNotEmpty() && !it.startsWith('.') }
                    ?.let { if (it.endsWith(".conf", ignoreCase = true)) it else "$it.conf" }
                return Result(text, shareLinks.warnings, emptyList(), converted = true,
                    shareLinkCount = shareLinks.policies.size, singleShareLink = singleLink,
                    suggestedName = fileName,
                )
            }
            return Result(content, emptyList(), emptyList(), converted = false)
        }
        val result = KLConfigImporter.importConfig(content, format)
        if (result.errors.isNotEmpty()) throw ImportException(result.errors)
        // A run with no errors but no output text still fails.
        val text = result.convertedText ?: throw ImportException(listOf("conversion produced no output"))
        return Result(
            content = text,
            warnings = result.warnings,
            unsupportedFields = result.unsupportedFields,
            converted = true,
        )
    }

    /** Auto-detects the format, then converts. */
    fun importWithDetectedFormat(
        content: String,
        fileExtension: String?,
    ): Result = convert(content, detectFormat(content, fileExtension))

    /** Detects the import format from the content and an optional file extension. */
    fun detectFormat(
        content: String,
        fileExtension: String?,
    ): KLConfigImportFormat = KLConfigImportFormatDetector.detectFormatForContent(content, fileExtension)

    /** True when any line is a `[section]` header or a `#!MANAGED-CONFIG` line. */
    fun isManagedConfig(content: String): Boolean = content.lineSequence()
        .map { it.trim() }
        .any {
            (it.startsWith("[") && it.endsWith("]")) ||
                it.uppercase(Locale.ROOT).startsWith("#!MANAGED-CONFIG")
        }

    /** True when the trimmed content is a single line that the share-link importer accepts. */
    fun isShareLink(content: String?): Boolean {
        val text = content?.trim().orEmpty()
        // Content with a line break is never one share link, even when every line is one.
        if (text.isEmpty() || text.contains('\n') || text.contains('\r')) return false
        return KLShareLinkImporter.isShareLink(text)
    }

    /** True for an http(s) URL with a non-blank host. */
    fun isHttpUrl(content: String?): Boolean {
        val text = content?.trim().orEmpty()
        val lower = text.lowercase(Locale.ROOT)
        // The scheme is matched ignoring case, but the host is taken from the original text.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        val afterScheme = text.substringAfter("://")
        val host = afterScheme.substringBefore('/')
        return !host.substringBefore('?').isBlank()
    }

    /**
     * Detects the format without an extension first; content detected as native that has no
     * sections is detected again with [fileExtension].
     */
    fun importAuto(
        content: String,
        fileExtension: String?,
    ): Result {
        val direct = detectFormat(content, null)
        // Native content with no sections is detected again with the extension, which can pick
        // another format.
        if (direct != KLConfigImportFormat.NATIVE || isManagedConfig(content)) return convert(content, direct)
        return importWithDetectedFormat(content, fileExtension)
    }

    /** Percent-decodes the parameter value byte-wise, so multi-byte UTF-8 survives. */
    fun percentDecode(value: String): String {
        // Without a '%' nothing changes; a '+' is never turned into a space.
        if ('%' !in value) return value
        val out = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // A '%' counts as an escape only when two characters follow it; "%4" at the end is
            // copied as plain text.
            if (char == '%' && index + 2 < value.length) {
                val hi = Character.digit(value[index + 1], 16)
                val lo = Character.digit(value[index + 2], 16)
                if (hi >= 0 && lo >= 0) {
                    // Two hex digits make one byte from 0 to 255, so "%E2%82%AC" writes three
                    // bytes that decode together as one UTF-8 character.
                    out.write(hi * 16 + lo)
                    index += 3
                    continue
                }
            }
            // Copies the plain run, including an undecodable '%', up to the next '%' as UTF-8 bytes.
            val next = value.indexOf('%', startIndex = index + 1)
                .let { if (it < 0) null else it }
                ?: value.length
            // Plain text is written as UTF-8 bytes so it can sit in the same byte stream as the
            // decoded escapes.
            out.write(value.substring(index, next).toByteArray(Charsets.UTF_8))
            index = next
        }
        // If decoding throws, the undecoded value is returned.
        return runCatching { out.toString("UTF-8") }.getOrDefault(value)
    }

    /**
     * Unwraps a supported client's URL to the http(s) URL or share link in its `url`
     * parameter ([SUPPORTED_CLIENTS], [percentDecode]); anything else is returned trimmed.
     */
    fun unwrapUrl(content: String?): String {
        val text = content?.trim().orEmpty()
        if (text.isEmpty() || isShareLink(text) || isHttpUrl(text)) return text
        // A "://" at the very start gives no scheme, so the text is returned unchanged.
        val scheme = text.indexOf("://").takeIf { it > 0 }
            ?.let { text.substring(0, it).lowercase(Locale.ROOT) } ?: return text
        if (scheme !in SUPPORTED_CLIENTS) return text
        // Only the query is scanned, without any #fragment.
        val query = text.substringAfter('?', missingDelimiterValue = "").substringBefore('#')
        // The first `url` parameter whose decoded value is an http(s) URL or a share link wins;
        // parameters without '=' are skipped, and the text is returned when none qualifies.
        return query.split('&').firstNotNullOfOrNull { parameter ->
            val eq = parameter.indexOf('=').takeIf { it >= 0 } ?: return@firstNotNullOfOrNull null
            val key = parameter.substring(0, eq)
            // The key is decoded and compared ignoring case, so "%75rl" and "URL" both match.
            if (!percentDecode(key).equals("url", ignoreCase = true)) return@firstNotNullOfOrNull null
            percentDecode(parameter.substring(eq + 1)).trim()
                .takeIf { isHttpUrl(it) || isShareLink(it) }
        } ?: text
    }

    /**
     * Trims the AllowedIPs and drops empty entries. Returns null when nothing remains or the
     * entries cover all IPv4 traffic; otherwise every entry as a CIDR, host addresses getting
     * /32 or /128.
     */
    fun toCidrList(allowedIPs: List<String>): List<String>? {
        val entries = allowedIPs.map { it.trim() }.filter { it.length > 0 }
        if (entries.isEmpty() || "0.0.0.0/0" in entries ||
            ("0.0.0.0/1" in entries && "128.0.0.0/1" in entries)
        ) {
            return null
        }
        return entries.map { entry ->
            if (!entry.contains('/')) entry + (if (entry.contains(':')) "/128" else "/32") else entry
        }
    }
}
