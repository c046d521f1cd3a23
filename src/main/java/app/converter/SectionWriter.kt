package app.converter

/**
 * Splits configuration text into its bracketed sections and writes them back, for
 * SurgeConfigConverter: lines before the first header stay in [ParsedConfig.headers].
 */
internal object SectionWriter {

    /** One section: its header line as written, its normalised name, its lines and the blank lines after them. */
    class Section(val header: String, val name: String, val lines: List<String>, val blankLines: Int)

    class ParsedConfig(val headers: List<String>, val sections: List<Section>) {
        // Every section of that name, non-blank lines only, in file order.
        fun getSectionText(name: String): String =
            sections.filter { it.name == name }
                .flatMap { it.lines }
                .map { it.trimEnd() }
                .filter { it.isNotBlank() }
                .joinToString("\n")
    }

    private val plainHeader = Regex("^\\[[A-Za-z][A-Za-z \\-]*]$")
    private val wireGuardHeader = Regex("^\\[\\s*(?:wireguard|amneziawg)\\s+(.+?)\\s*]$", RegexOption.IGNORE_CASE)
    private val rulesetHeader = Regex("^\\[\\s*ruleset\\s+([^\\]]+?)\\s*]$", RegexOption.IGNORE_CASE)
    private val tailscaleHeader = Regex("^\\[\\s*tailscale(?:\\s+[^\\]]+)?\\s*]$", RegexOption.IGNORE_CASE)

    // "[Proxy Group]" gives "proxygroup", "[SSID Suspend]" the engine's other name "ssidsetting".
    fun sectionNameOf(line: String): String? {
        val header = line.trim()
        return when {
            wireGuardHeader.matches(header) -> "wireguard"
            rulesetHeader.matches(header) -> "ruleset"
            tailscaleHeader.matches(header) -> "tailscale"
            plainHeader.matches(header) -> header.removePrefix("[").removeSuffix("]").lowercase()
                .replace(" ", "").replace("-", "")
                .let { if (it == "ssidsuspend") "ssidsetting" else it }
            else -> null
        }
    }

    fun parseConfig(content: String): ParsedConfig {
        val headers = ArrayList<String>()
        val sections = ArrayList<Section>()
        var header: String? = null
        var name = ""
        var body = ArrayList<String>()
        fun flush() {
            val current = header ?: return
            var blanks = 0
            while (body.isNotEmpty() && body.last().isBlank()) {
                body.removeAt(body.lastIndex)
                blanks++
            }
            sections.add(Section(current, name, body, blanks))
        }
        for (line in content.replace("\r\n", "\n").split("\n")) {
            val sectionName = sectionNameOf(line)
            if (sectionName != null) {
                flush()
                header = line.trim()
                name = sectionName
                body = ArrayList()
            } else if (header == null) {
                headers.add(line)
            } else {
                body.add(line)
            }
        }
        flush()
        return ParsedConfig(headers, sections)
    }

    // The inline ruleset name of a "[Ruleset name]" header, null for every other header.
    fun sectionKeyOf(header: String): String? = rulesetHeader.matchEntire(header.trim())?.groupValues?.get(1)?.trim()

    fun appendSection(out: MutableList<String>, section: Section) {
        out.add(section.header)
        out.addAll(section.lines)
        repeat(section.blankLines) { out.add("") }
    }

    fun renderSection(rendered: RenderedSection): List<String> =
        rendered.value.lines().map { it.trimEnd() }.filter { it.isNotBlank() }

    // The draft's WireGuard text already carries its own section headers.
    fun wireGuardLines(lines: List<String>): List<String> = lines

    // A new block is set off from what precedes it by one blank line.
    fun appendLines(out: MutableList<String>, lines: List<String>) {
        if (lines.isEmpty()) return
        if (out.isNotEmpty() && out.last().isNotBlank()) out.add("")
        out.addAll(lines)
        out.add("")
    }
}

/** A line-list section of the draft: its key in SectionWriter names, its header and its text. */
internal class RenderedSection(val key: String, val header: String, val value: String)
