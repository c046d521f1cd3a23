package configtext

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import java.util.Locale
import net.rallaro.ConfigParser

/**
 * Line edits of a configuration's [General] section that leave comments, other keys and other
 * sections as they are.
 */
object ConfigEdits {

    /** Adds [line] as the first line of [General]; without a [General] section one is added on top. */
    fun ensureLine(text: String, line: String): String {
        val lines = text.split("\n").toMutableList()
        val header = lines.indexOfFirst { ConfigParser.parseProtocolHeader(it) == "general" }
        if (header >= 0) {
            lines.add(header + 1, line)
            return lines.joinToString("\n")
        }
        // A managed configuration's marker must stay its first line.
        val at = if (lines.firstOrNull()?.startsWith("#!MANAGED-CONFIG") == true) 1 else 0
        lines.addAll(at, listOf("[General]", line))
        return lines.joinToString("\n")
    }

    /** Drops the lines of [General] whose key (the text before '=', any case) is one of [keys]. */
    fun removeKey(text: String, keys: Set<String>): String {
        var section: String? = null
        return text.split("\n").filter { line ->
            val header = ConfigParser.parseProtocolHeader(line)
            if (header != null) {
                section = header
                return@filter true
            }
            section != "general" ||
                KLLine(line).string.substringBefore('=', "").trim().lowercase(Locale.ROOT) !in keys
        }.joinToString("\n")
    }
}
