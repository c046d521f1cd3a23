package app.ui3

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine

/**
 * Formats a list of [KLLine] error entries into a single
 * human-readable string suitable for display or logging.
 */

fun formatErrors(configName: String?, errorLines: List<KLLine>): String {

    val sb = StringBuilder()

    // A null or blank name prints no header line.
    if (configName != null && !configName.isBlank()) {

        sb.append("Configuration: ").append(configName).append('\n')

    }

    for (e in errorLines) {

        // A null error prints nothing after the colon.
        sb.append("[ERROR] Line ").append(e.lineNum).append(": ")

            .append(e.error ?: "").append('\n')

        val src = e.oriString

        // Source text goes on its own line, indented four spaces, and only when not blank.
        if (src != null && !src.isBlank()) {

            sb.append("    ").append(src).append('\n')

        }

    }

    // trim drops the final newline and any trailing whitespace of the last source text. No name
    // and no errors gives "".
    return sb.toString().trim()

}
