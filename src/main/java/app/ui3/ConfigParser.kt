package app.ui3

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import app.config.ConfigSection
import app.config.ConfigSections
import androidx.compose.ui.unit.Density as UnitDensity
import java.io.IOException
import java.io.Reader

object ConfigParser {

    /**
     * Identity density: density and fontScale are both 1.
     */
    fun unitDensity(): UnitDensity = UnitDensity(density = 1.0f, fontScale = 1.0f)



    @Throws(IOException::class)
    fun detectKeyType(reader: Reader, alternateFormat: Boolean): Int {
        return reader.buffered().use { br ->
            var line: String? = null
            while (true) {
                val ln = br.readLine() ?: break
                val t = ln.trim()
                if (t.isNotEmpty()) { line = t; break }
            }
            val first = line ?: throw IOException("Empty file")
            when {
                first.startsWith("-----BEGIN") && first.endsWith("PRIVATE KEY-----") -> {
                    when {
                        first.contains("OPENSSH PRIVATE KEY-----")                 -> 3
                        alternateFormat                                           -> 2
                        else                                                      -> 1
                    }
                }
                first.startsWith("PuTTY-User-Key-File-")                          -> 4
                else -> 5
            }
        }
    }


    fun parseSectionName(line: String): String? {
        val trimmed = line.trim()
        val valueToCheck = KLLine(line).string

        if (valueToCheck.isEmpty() || !trimmed.startsWith("[") || !trimmed.endsWith("]")) return null

        // A wireguard header wins over alias lookup.
        if (ConfigSections.wireguardPattern.matches(trimmed)) return "wireguard"


        val rawName = valueToCheck
            .removePrefix("[")
            .removeSuffix("]")
            .lowercase()

        // For example, "[Proxy-Group 1]" becomes "proxygroup1" before the alias lookup.
        val nameWithoutSpacesAndDashes = rawName
            .replace(" ", "")
            .replace("-", "")

        return ConfigSections.sectionAliases[nameWithoutSpacesAndDashes] ?: nameWithoutSpacesAndDashes
    }


    /**
     * Only "\r\n" is normalized. Lines before the first header go to globalLines. Each section
     * keeps its raw header line plus the normalized name.
     */
    fun parseConfigText(text: String): ConfigSections {
        val normalizedText = text
            .replace("\r\n", "\n")

        val lines = normalizedText.split("\n")
        val globalLines = mutableListOf<String>()
        val sections = mutableListOf<ConfigSection>()

        var currentSection: String? = null
        var currentKeyword: String? = null
        var currentLines = mutableListOf<String>()

        for (rawLine in lines) {
            val sectionName = parseSectionName(rawLine)
                if (sectionName != null) {
                    if (currentSection != null) {
                        // currentKeyword is always set together with currentSection, so it is
                        // non-null here.
                        sections.add(ConfigSection(currentSection, currentKeyword!!, currentLines))
                    }
                    currentSection = rawLine
                    currentKeyword = sectionName
                    currentLines = mutableListOf()
                    continue
                }

            if (currentSection == null) {
                globalLines.add(rawLine)
            } else {
                currentLines.add(rawLine)
            }
        }

        // Flushes the last section, which has no following header to close it.
        if (currentSection != null) {
            sections.add(ConfigSection(currentSection, currentKeyword!!, currentLines))
        }

        return ConfigSections(globalLines, sections)
    }

}
