/*
 * Provides the editor form for a single header rewrite rule, plus two argument checks.
 * HeaderRewriteEditor parses the existing rule text and seeds saveable field state from it. It
 * hands that state and its setters to RuleSectionContent3, and on save builds a HeaderRewriteRule
 * that keeps the original text. checkEntryNotNull and checkNonnegative throw on null entries and
 * on negative values.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.proxy.editor.RuleSectionContent3
import app.proxy.editor.SectionCard
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.calreza.chute.R

@Composable
fun HeaderRewriteEditor(
    existing: String?,
    onCancel: () -> Unit,
    onSave: (HeaderRewriteRule?) -> Unit
) {
    // Any throw while parsing yields null, so a malformed rule opens with the defaults below
    // instead of failing.
    val parsed = remember(existing) { existing?.let { try { KLHeaderRewrite(it) } catch (e: Throwable) { null } } }
    // Keyed on existing so that opening a different rule resets every field rather than restoring
    // the previous rule's edits.
    var selOp by rememberSaveable(existing) { mutableStateOf(parsed?.operation ?: "header-add") }
    var selUrl by rememberSaveable(existing) { mutableStateOf(parsed?.urlRegex ?: ".+") }
    var selOld by rememberSaveable(existing) { mutableStateOf(parsed?.earlyValue ?: "") }
    var selNew by rememberSaveable(existing) { mutableStateOf(parsed?.newValue ?: "") }
    var selEnabled by rememberSaveable(existing) { mutableStateOf(parsed?.enabled ?: true) }
    var selDesc by rememberSaveable(existing) { mutableStateOf(parsed?.description ?: "") }
    // Operations whose name ends in -replace-regex, such as header-replace-regex, are flagged to
    // RuleSectionContent3 as regex operations.
    val isRegex = selOp.endsWith("-replace-regex")
    SectionCard(title = getStringRes(if (existing == null) R.string.ef_hr_new else R.string.ef_hr_edit)) {
        RuleSectionContent3(
            urlRegex = selUrl, onUrlRegexChange = { selUrl = it },
            operation = selOp, onOperationChange = { selOp = it },
            earlyValueField = selOld, onEarlyValueChange = { selOld = it },
            newValueField = selNew, onNewValueChange = { selNew = it },
            isRegexOp = isRegex,
            enabled = selEnabled, onEnabledChange = { selEnabled = it },
            description = selDesc, onDescriptionChange = { selDesc = it },
            onCancel = onCancel,
            onSave = {
                if (selUrl.isNotBlank()) {
                    // Reached only with a non-blank URL pattern; with a blank one, save is a no-op
                    // and onSave is not called.
                    val early = selOld
                    onSave(HeaderRewriteRule(selUrl, selOp, early, selNew,
                        enabled = selEnabled, description = selDesc, original = existing))
                }
            })
    }
}

fun checkEntryNotNull(key: Any?, value: Any?) {
    if (key == null) {
        throw NullPointerException("null key in entry: null=$value")
    }
    if (value == null) {
        throw NullPointerException("null value in entry: $key=null")
    }
}

fun checkNonnegative(value: Int, name: String) {
    if (value < 0) {
        throw IllegalArgumentException("$name cannot be negative but was: $value")
    }
}
