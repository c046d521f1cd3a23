package app.config

/** One section of a configuration text: its header line as written, its normalised name and its lines. */
class ConfigSection(val header: String, val name: String, rawLines: List<String>) {
    /** The blank lines after the section's last line, which a rewrite keeps. */
    val blankLines: Int = rawLines.takeLastWhile { it.isBlank() }.size
    val lines: List<String> = rawLines.dropLast(blankLines)
}

/** A configuration text split by [app.ui3.ConfigParser]: the lines before the first header, then the sections. */
class ConfigSections(val headers: List<String>, val sections: List<ConfigSection>) {
    // Every section of that name, non-blank lines only, in file order.
    fun getSectionText(name: String): String =
        sections.filter { it.name == name }
            .flatMap { it.lines }
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString("\n")

    companion object {
        val wireguardPattern = Regex("^\\[\\s*(?:wireguard|amneziawg)\\s+(.+?)\\s*]$", RegexOption.IGNORE_CASE)

        /** Names the engine reads under another: "[SSID Suspend]" is its "ssidsetting". */
        val sectionAliases = mapOf("ssidsuspend" to "ssidsetting")
    }
}
