package app.ui3

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.calreza.chute.R
import app.editor.UrlRewriteEditorDraft
import app.functions.getStringRes
import app.proxy.editor.FormComponents
import app.proxy.editor.RewriteRuleSection

@Composable
fun UrlRewriteEditor(initial: String?, onCancel: () -> Unit, onSave: (UrlRewriteEditorDraft) -> Unit) {
    // Keyed on initial, so a different rule is parsed again. Null or unparsable input gives null.
    val structural = remember(initial) { initial?.let { runCatching { KLURLRewrite(it) }.getOrNull() } }
    // Keyed on initial as well, so the drafts reset when a different rule is opened.
    var patternDraft by rememberSaveable(initial) { mutableStateOf(structural.patternText()) }
    var targetDraft by rememberSaveable(initial) { mutableStateOf(structural.replacementText()) }
    var suffix by rememberSaveable(initial) { mutableStateOf(structural.suffixText()) }
    // Derived from the pattern draft on every recomposition.
    val modeHasNoTarget = patternDraft in UrlRewriteEditorDraft.rejectModes
    FormComponents.SectionCard(getStringRes(if (initial == null) R.string.ef_ur_new else R.string.ef_ur_edit)) { RewriteRuleSection(patternDraft, targetDraft, modeHasNoTarget, suffix, onCancel, onSave) }
}

/**
 * Reuses the first existing q0.h_2 child, so repeated calls on one group do not add more overlays.
 */
fun ensureOverlayChild(group: ViewGroup): q0.h_2 { for (i in 0 until group.childCount) { val c = group.getChildAt(i); if (c is q0.h_2) return c }; val overlay = q0.h_2(group.context); group.addView(overlay); return overlay }

/**
 * Starts at the view itself. Throws IllegalArgumentException when the parent chain reaches a
 * parent that is not a View, including null.
 */
fun findViewGroupAncestor(view: View): ViewGroup { var current: View = view; while (current !is ViewGroup) { val parent = current.parent
        require(parent is View) { "Couldn't find a valid parent for $current. Are you overriding LocalView and providing a View that is not attached to the view hierarchy?" }
        current = parent }
    return current as ViewGroup }
