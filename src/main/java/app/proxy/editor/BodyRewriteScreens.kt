/*
 * Builds the body-rewrite rule list by handing localized strings, the caller's callbacks and a
 * remembered label handler to EditableListPanel, with no detail text or header; typeLabel turns a
 * rewrite type into display text.
 */
package app.proxy.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewriteType
import com.CalreZa.KLNEKit.Manager.LabelHandler
import com.calreza.chute.R

@Composable
fun bodyRewriteList(
    list: ArrayList<Any?>,
    onAdd: () -> Unit,
    onEdit: (KLBodyRewriterConfig?) -> Unit,
    onDelete: (KLBodyRewriterConfig?) -> Unit,
    onDuplicate: (KLBodyRewriterConfig?) -> Unit,
    onReorder: (List<KLBodyRewriterConfig?>, List<KLBodyRewriterConfig?>) -> Unit,
) {
    val invalidMessage = getStringRes(R.string.el_error_invalid_body_rewrite)
    // remember is keyed on the message, so the handler is rebuilt only when the localized text
    // changes, not on every recomposition.
    val labelHandler = remember(invalidMessage) { LabelHandler(invalidMessage, 4) }
    EditableListPanel(
        title = getStringRes(R.string.el_screen_body_rewrite),
        items = list,
        emptyMessage = getStringRes(R.string.el_no_body_rewrite_rules),
        onAdd = onAdd,
        onEdit = onEdit,
        onDelete = onDelete,
        onReorder = onReorder,
        onDuplicate = onDuplicate,
        labelProvider = labelHandler,
        detailProvider = null,
        headerContent = null,
    )
}

internal fun typeLabel(type: KLBodyRewriteType): String {
    // The two jq types get fixed labels; any other type shows its ruleName with the first
    // character upper-cased, so "abc" becomes "Abc".
    return when (type) {
        KLBodyRewriteType.JQ_RESPONSE -> "jq Response"
        KLBodyRewriteType.JQ_REQUEST -> "jq Request"
        else -> type.ruleName.replaceFirstChar { it.uppercase() }
    }
}
