package app.converter

import app.config.ConfigSection

/**
 * Writes the sections that [app.ui3.ConfigParser] split back into configuration text, for
 * SurgeConfigConverter.
 */
internal object SectionWriter {

    private val rulesetHeader = Regex("^\\[\\s*ruleset\\s+([^\\]]+?)\\s*]$", RegexOption.IGNORE_CASE)

    // The inline ruleset name of a "[Ruleset name]" header, null for every other header.
    fun sectionKeyOf(header: String): String? = rulesetHeader.matchEntire(header.trim())?.groupValues?.get(1)?.trim()

    fun appendSection(out: MutableList<String>, section: ConfigSection) {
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
