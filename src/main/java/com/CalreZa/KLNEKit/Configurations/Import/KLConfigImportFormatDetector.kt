/*
 * Works out which import format a configuration text uses, checking the content before the file
 * name. A leading '{' means sing-box JSON, and a WireGuard match from KLConfigImporter comes next.
 * Only after those does a conf, json, yaml or yml extension decide. If nothing has matched yet,
 * the lines are scanned in order: a managed-config header or a bracketed section line means
 * native, and a top-level Clash key means Clash YAML. Null, blank or unmatched input falls back to
 * NATIVE.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import java.util.Locale

internal object KLConfigImportFormatDetector {
    fun detectFormatForContent(content: String?, sourceName: String?): KLConfigImportFormat {
        val text = (content ?: "").trim()
        if (text.isEmpty()) {
            // Null or blank content has nothing to inspect, so it counts as native and the name is
            // never looked at.
            return KLConfigImportFormat.NATIVE
        }
        if (text.startsWith("{", ignoreCase = false)) {
            return KLConfigImportFormat.SINGBOX_JSON
        }
        if (KLConfigImporter.contentIsWireGuardConf(text)) {
            return KLConfigImportFormat.WIREGUARD_CONF
        }

        // Takes the text after the last dot, lowercased, so 'sub.YML' gives 'yml'. A null name or
        // a name with no dot gives an empty extension, which matches no case below.
        val extension = sourceName
            ?.substringAfterLast('.', missingDelimiterValue = "")
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        when (extension) {
            "conf" -> return KLConfigImportFormat.NATIVE
            "json" -> return KLConfigImportFormat.SINGBOX_JSON
            "yaml", "yml" -> return KLConfigImportFormat.CLASH_YAML
        }

        // The first line that settles the format returns at once, so a '[General]' line before a
        // 'proxies:' line makes the result native.
        for (line in content.orEmpty().split("\n")) {
            val trimmed = line.trim()
            // Blank and '#' lines are skipped. The one exception is a '#!MANAGED-CONFIG' header,
            // in any letter case, which is read as native.
            if (trimmed.isEmpty() || trimmed.startsWith("#", ignoreCase = false)) {
                val upper = trimmed.uppercase(Locale.ROOT)
                if (upper.startsWith("#!MANAGED-CONFIG", ignoreCase = false)) {
                    return KLConfigImportFormat.NATIVE
                }
                continue
            }
            if (trimmed.startsWith("[", ignoreCase = false) && trimmed.endsWith("]", ignoreCase = false)) {
                return KLConfigImportFormat.NATIVE
            }
            // Lines are trimmed first, so an indented key such as '  rules:' also counts as Clash
            // YAML.
            if (
                trimmed.startsWith("proxies:", ignoreCase = false) ||
                trimmed.startsWith("proxy-groups:", ignoreCase = false) ||
                trimmed.startsWith("rules:", ignoreCase = false) ||
                trimmed.startsWith("proxy-providers:", ignoreCase = false) ||
                trimmed.startsWith("rule-providers:", ignoreCase = false)
            ) {
                return KLConfigImportFormat.CLASH_YAML
            }
        }

        return KLConfigImportFormat.NATIVE
    }
}
