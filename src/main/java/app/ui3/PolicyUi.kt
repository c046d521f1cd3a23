/*
 * Shows proxy policy lines in an editable list panel, parsing each line as a KLPolicy to get a
 * label and a detail. It has fallbacks for blank names, unparseable lines and Tailscale policies.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.proxy.editor.FormComponents
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.calreza.chute.R

@Composable
fun PolicySection(
    p: List<String>,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDuplicate: (Int) -> Unit,
    onReorder: (Int, Int) -> Unit
) {
    val invalidText = stringResource(R.string.el_invalid_policy)
    val legacyText = stringResource(R.string.el_policy_legacy_tailscale)

    val title = stringResource(R.string.el_title_policies)
    val emptyText = stringResource(R.string.el_no_policies)

    // Each line shows its policy's name over its type and address; a line that does not parse
    // shows the invalid text, and a TAILSCALE policy line the note that it moved.
    FormComponents.EditableListPanel(
        title, p, emptyText, onAdd, onEdit, onDelete, onReorder, onDuplicate,
        labelMapper = { line -> runCatching { KLPolicy(line).name }.getOrNull()?.ifBlank { null } ?: line },
        detailMapper = { line ->
            val policy = runCatching { KLPolicy(line) }.getOrNull()
            when {
                policy == null -> invalidText
                // This check comes after the null case, so policy is smart-cast to non-null here.
                policy.type == KLPolicyType.Tailscale -> legacyText
                else -> describePolicy(policy)
            }
        },
    )
}

/**
 * The list holds exactly one element and cannot be modified.
 */
fun singletonListOf(element: Any?): List<Any?> = java.util.Collections.singletonList(element)

private fun describePolicy(policy: KLPolicy): String {
    // Direct and Reject show only their type string; other types add the endpoint, so host
    // example.com with port 443 gives "<type> | example.com:443".
    return if (policy.type == KLPolicyType.Direct || policy.type == KLPolicyType.Reject) {
        policy.typeString()
    } else {
        "${policy.typeString()} | ${policy.host}:${policy.port}"
    }
}
