/*
 * Shows policy group lines in an editable list panel and passes the edit, delete, duplicate and
 * reorder callbacks straight through. Each row's label and detail come from parsing its line as a
 * KLPolicyGroup; a blank or unparseable name falls back to the raw line. The detail comes from a
 * per-type summary built from localized strings. An index bounds check sits alongside.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.proxy.editor.FormComponents
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.calreza.chute.R

@Composable
fun PolicyGroupSection(groupLines: List<String>, onAdd: () -> Unit, onEdit: (Int) -> Unit, onDelete: (Int) -> Unit, onDuplicate: (Int) -> Unit, onReorder: (Int, Int) -> Unit) {
    // The context is read during composition so that the detail mapper, which is not composable,
    // can still call getString.
    val context = LocalContext.current
    // These strings are resolved once per composition, not once per row.
    val title = stringResource(R.string.el_title_policy_groups)
    val emptyText = stringResource(R.string.el_no_policy_groups)
    val invalidText = stringResource(R.string.el_invalid_group)
    // Each line shows its group's name over the group's summary; a line that does not parse shows
    // the invalid text.
    FormComponents.EditableListPanel(
        title, groupLines, emptyText, onAdd, onEdit, onDelete, onReorder, onDuplicate,
        labelMapper = { line -> runCatching { KLPolicyGroup(line).name }.getOrNull()?.ifBlank { null } ?: line },
        detailMapper = { line -> runCatching { KLPolicyGroup(line) }.getOrNull()?.let { summarizeGroup(it, context) } ?: invalidText },
    )
}

fun checkToIndex(toIndex: Int, size: Int) {
    // A toIndex equal to size passes because the end index is exclusive.
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}

private fun summarizeGroup(group: KLPolicyGroup, context: Context): String {
    // Select lists the member names, chosen by the random flag between two formats. URLTest,
    // Fallback and LoadBalance show the member count and the URL, so three members give a count of
    // 3. SSID shows the default policy name and the number of SSID entries.
    return when (group.type) {
        KLPolicyGroupType.Select -> {
            val selStr = if (group.randomSelection) {
                R.string.el_group_summary_random
            } else {
                R.string.el_group_summary_select
            }
            context.getString(selStr, group.policyNames.joinToString(", "))
        }
        KLPolicyGroupType.URLTest ->
            context.getString(R.string.el_group_summary_url_test,
                               group.policyNames.size, group.url)
        KLPolicyGroupType.Fallback ->
            context.getString(R.string.el_group_summary_fallback,
                               group.policyNames.size, group.url)
        KLPolicyGroupType.LoadBalance ->
            context.getString(R.string.el_group_summary_load_balance,
                               group.policyNames.size, group.url)
        KLPolicyGroupType.Relay ->
            context.getString(R.string.el_group_summary_relay,
                               group.policyNames.joinToString(", "))
        KLPolicyGroupType.SSID ->
            context.getString(R.string.el_group_summary_ssid,
                               group.defaultPolicyName, group.SSIDPolicy.size)
        KLPolicyGroupType.Unknown, KLPolicyGroupType.External ->
            context.getString(R.string.el_unknown)
    }
}
