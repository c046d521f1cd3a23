package net.rallaro

import app.converter.ConfigSection
import app.converter.SectionWriter
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine

/**
 * Splits config text into sections that start at protocol header lines.
 */
internal object ConfigParser {

    /**
     * Returns normalized protocol type if line is a section header, else null.
     */
    public fun parseProtocolHeader(line: String): String? {
        val trimmed = line.trim()
        val body = KLLine(line).string
        if (body.isEmpty() || !trimmed.startsWith("[") || !trimmed.endsWith("]")) return null

        if(SectionWriter.isWireGuard(trimmed)) return "wireguard"

        val raw = body.removePrefix("[").removeSuffix("]").lowercase()
        val normalized = raw.replace(" ", "").replace("-", "")

        return SectionWriter.aliases[normalized] ?: normalized
    }

    internal fun parseConfig(config: String): SectionWriter {
        val normalized = config.replace("\r\n", "\n")
        val lines = normalized.split("\n")
        val preamble = mutableListOf<String>()
        val sections = mutableListOf<ConfigSection>()
        var currentLines = mutableListOf<String>()
        var currentRaw: String? = null
        var currentType: String? = null

        for (line in lines) {
            val type = parseProtocolHeader(line)
            if (type != null) {
                if (currentRaw != null) {
                    sections += ConfigSection(currentRaw!!, currentType!!, currentLines)
                }
                currentLines = mutableListOf()
                currentRaw = line
                currentType = type
                continue
            }
            if (currentRaw == null) {
                preamble += line
            } else {
                currentLines += line
            }
        }
        if (currentRaw != null) {
            sections += ConfigSection(currentRaw!!, currentType!!, currentLines)
        }
        return SectionWriter(preamble, sections)
    }
}
