package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.proxy.editor.FormComponents
import app.ui.ActivityCallback
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.calreza.chute.R

@Composable
fun PolicySection(
    p: ArrayList<KLPolicy>?,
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

    // Keyed on both strings, so the formatter is rebuilt when either text changes.
    val formatter = remember(legacyText, invalidText) { ActivityCallback(legacyText, 12, invalidText) }

    // onReorder goes before onDuplicate, unlike the parameter order.
    FormComponents.EditableListPanel(
        title, p, emptyText, onAdd, onEdit, onDelete, onReorder, onDuplicate, formatter
    )
}

fun finishOrEmpty(b_: qh.b_2): qh.b_2 {
    b_.h()
    b_.c = true
    // Sets the flag c after calling h. When b is zero or less, the shared qh.b_2.d is returned in
    // place of b_.
    return if (b_.b > 0) b_ else qh.b_2.d
}

fun createBuffer(): qh.b_2 = qh.b_2(10)

fun singletonListOf(element: Any?): List<Any?> = java.util.Collections.singletonList(element)

private fun describePolicy(policy: KLPolicy): String {
    // Direct and Reject show only the type. Other types add host and port, so host "h" with port
    // 80 gives "type | h:80".
    return if (policy.type == KLPolicyType.Direct || policy.type == KLPolicyType.Reject) {
        policy.typeString()
    } else {
        "${policy.typeString()} | ${policy.host}:${policy.port}"
    }
}
