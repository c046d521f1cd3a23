package net.rallaro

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
        val body = KLLine(line).string
        if (body.isEmpty()) return null
        // Section names and their aliases are SectionWriter's, which the structured editor uses.
        return SectionWriter.sectionNameOf(line)
    }

    internal fun parseConfig(config: String): SectionWriter.ParsedConfig = SectionWriter.parseConfig(config)
}
