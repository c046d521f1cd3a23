package app.editor

import app.util2.PolicyLabels
import app.util2.PolicyReferences
import com.CalreZa.KLNEKit.Configurations.KLPolicy

/**
 * Maps a config line according to [kind]: kinds 0 to 5 rewrite the quoted policy references
 * in the line, any other kind yields [value] for accepted lines and otherwise the label of the
 * policy parsed from the line, or [fallback] when the line does not parse.
 */
class LineTransform(
    val value: String,
    val fallback: String,
    val kind: Int
) : Function1<String, String> {
    override fun invoke(line: String): String {
        return when (kind) {
            0, 1, 2, 3, 4, 5 -> PolicyReferences.replaceQuotedName(
                line,
                value,
                fallback
            )
            else -> {
                // An accepted line returns value at once, before any attempt to parse it as a
                // policy.
                if (app.editor.BodyTypeList.accepts(line)) return value
                // If the KLPolicy constructor or the label lookup throws, fallback is returned
                // instead of propagating the error.
                runCatching {
                    PolicyLabels.labelOf(KLPolicy(line))
                }.getOrDefault(fallback)
            }
        }
    }

}
