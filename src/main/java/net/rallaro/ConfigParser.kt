package net.rallaro

import app.config.ConfigSections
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
        // Section names and their aliases are app.ui3.ConfigParser's, which the structured editor uses.
        return app.ui3.ConfigParser.parseSectionName(line)
    }

    internal fun parseConfig(config: String): ConfigSections = app.ui3.ConfigParser.parseConfigText(config)
}
