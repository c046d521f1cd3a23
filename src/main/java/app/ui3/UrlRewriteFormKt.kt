package app.ui3

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.calreza.chute.R
import app.editor.UrlRewriteEditorDraft
import app.proxy.editor.FormComponents
import app.proxy.editor.RewriteRuleSection
import app.settings.UrlRewriteProvider

@Composable
fun UrlRewriteEditor(initial: String?, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on initial, so a different rule is parsed again. Null or unparsable input gives null.
    val structural = remember(initial) { initial?.let { runCatching { KLURLRewrite(it) }.getOrNull() } }
    // Keyed on initial as well, so the drafts reset when a different rule is opened: the mode
    // ("header" for a new rule), the URL regex and the replacement.
    val modeState = rememberSaveable(initial, init = UrlRewriteProvider(0, structural)) as MutableState<String>
    val regexState = rememberSaveable(initial, init = UrlRewriteProvider(1, structural)) as MutableState<String>
    val replacementState = rememberSaveable(initial, init = UrlRewriteProvider(2, structural)) as MutableState<String>
    // Derived from the mode state on every recomposition.
    val modeHasNoTarget = modeState.value in UrlRewriteEditorDraft.REJECT_MODES
    FormComponents.SectionCard(stringResource(if (initial == null) R.string.ef_ur_new else R.string.ef_ur_edit)) { RewriteRuleSection(modeState, regexState, modeHasNoTarget, replacementState, onCancel, onSave) }
}

/**
 * Starts at the view itself. Throws IllegalArgumentException when the parent chain reaches a
 * parent that is not a View, including null.
 */
fun findViewGroupAncestor(view: View): ViewGroup { var current: View = view; while (current !is ViewGroup) { val parent = current.parent
        require(parent is View) { "Couldn't find a valid parent for $current. Are you overriding LocalView and providing a View that is not attached to the view hierarchy?" }
        current = parent }
    return current as ViewGroup }
