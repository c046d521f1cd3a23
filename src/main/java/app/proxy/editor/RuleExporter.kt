package app.proxy.editor

import androidx.compose.runtime.MutableState
import app.editor.CompoundRuleDraft

/**
 * Builds one rule line, TYPE,((sub1),(sub2)),POLICY, then any non-empty options, then " //
 * comment" when the comment is not blank, and passes it to onSave. Each sub-rule and option is
 * trimmed first.
 */
class RuleExporter(
    val onSave: (String) -> Unit,
    val isSubRule: Boolean,
    val rule: CompoundRuleDraft?,
    val type: MutableState<String>,
    val subRules: MutableState<List<String>>,
    val direction: MutableState<String>,
    val comment: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val typeValue = type.value
        val subRulesValue = subRules.value
        // Sub-rules carry a fixed marker instead of a policy
        val directionValue = if (isSubRule) "__sub__" else direction.value
        val commentValue = comment.value
        // A null draft means no options are appended.
        val options: Iterable<String> = rule?.options ?: emptyList()
        var line = typeValue + ",((" +
            subRulesValue.joinToString("),(") { it.trim() } + "))," +
            directionValue.trim()
        // Presizes to the option count when it is known, otherwise starts at 10.
        val trimmedOptions = ArrayList<String>(if (options is Collection<*>) options.size else 10)
        for (option in options) {
            trimmedOptions.add(option.trim())
        }
        // Empty options are skipped, so the line never contains ",,".
        for (option in trimmedOptions.filter { it.isNotEmpty() }) {
            line = line + "," + option
        }
        // A blank comment adds nothing, not even the " // " separator.
        val result = if (!commentValue.isBlank()) line + " // " + commentValue.trim() else line
        onSave(result)
    }
}
