package app.util2

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.editor.HeaderRewriteEditorDraft
import app.proxy.editor.FormComponents
import app.settings.HeaderRewriteSupplier
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.calreza.chute.R

/**
 * A declarative editor for [KLHeaderRewrite].
 *
 * Parses the initial value once, keeps one saveable state per field and
 * flags the `*-replace-regex` modes for the form.
 */
@Composable
fun HeaderRewriteEditorDialog(
    initialValue: String?,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Any parse failure yields null, so every field starts empty; the parse reruns only when
    // initialValue changes.
    val rewrite = remember(initialValue) {
        initialValue?.let { runCatching { KLHeaderRewrite(it) }.getOrNull() }
    }

    // One saveable state per field, reset when the initial value changes: the mode, the
    // response direction, the URL regex, the header name, the value and the value pattern.
    val mode = rememberSaveable(initialValue, init = HeaderRewriteSupplier(0, rewrite)) as MutableState<String>
    val response = rememberSaveable(initialValue, init = HeaderRewriteSupplier(1, rewrite)) as MutableState<Boolean>
    val urlRegex = rememberSaveable(initialValue, init = HeaderRewriteSupplier(2, rewrite)) as MutableState<String>
    val header = rememberSaveable(initialValue, init = HeaderRewriteSupplier(3, rewrite)) as MutableState<String>
    val headerValue = rememberSaveable(initialValue, init = HeaderRewriteSupplier(4, rewrite)) as MutableState<String>
    val pattern = rememberSaveable(initialValue, init = HeaderRewriteSupplier(5, rewrite)) as MutableState<String>

    // This is recomputed from the current mode on every recomposition, and the suffix match is
    // case-sensitive.
    val isRegexReplace = mode.value.endsWith("-replace-regex")

    FormComponents.SectionCard(
        title = stringResource(if (initialValue == null) R.string.ef_hr_new else R.string.ef_hr_edit),
    ) {
        HeaderRewriteForm(mode, response, urlRegex, header, isRegexReplace, pattern, headerValue, onCancel, onSave)
    }
}

// The fields: mode, direction, URL regex, header name, the value pattern (replace-regex only) and
// the value (not for header-del). A quote in the value or the pattern keeps it from being saved.
@Composable
private fun HeaderRewriteForm(
    mode: MutableState<String>,
    response: MutableState<Boolean>,
    urlRegex: MutableState<String>,
    header: MutableState<String>,
    patternMode: Boolean,
    pattern: MutableState<String>,
    value: MutableState<String>,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    FormComponents.SelectField(stringResource(R.string.ef_label_mode), mode.value, HeaderRewriteEditorDraft.headerModes) { mode.value = it }
    // True in response means "response", and false means "request".
    FormComponents.SelectField(stringResource(R.string.ef_label_direction), if (response.value) "response" else "request", listOf("request", "response")) {
        response.value = it == "response"
    }
    FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_url_regex_required), urlRegex.value) { urlRegex.value = it }
    FormComponents.LabeledSwitchInput(stringResource(R.string.ef_hr_header_field_required), header.value) { header.value = it }
    if (patternMode) {
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_hr_pattern_required), pattern.value) { pattern.value = it }
    }
    // "header-del" needs no value, so its field is hidden.
    if (mode.value != "header-del") {
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_value_required), value.value) { value.value = it }
    }
    // Pattern is checked even when its field is hidden, so a quote left in it still blocks save.
    val hasQuote = value.value.contains('"') || pattern.value.contains('"')
    if (hasQuote) {
        Text(stringResource(R.string.ef_hr_quote_in_value), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    val fieldsComplete = urlRegex.value.isNotBlank() && header.value.isNotBlank() && !hasQuote
    // In pattern mode, pattern and value are both required. Otherwise value is required unless
    // the mode is "header-del".
    val enabled = if (patternMode) fieldsComplete && pattern.value.isNotBlank() && value.value.isNotBlank()
        else fieldsComplete && (mode.value == "header-del" || value.value.isNotBlank())
    FormComponents.CancelSaveCard(enabled, onCancel) {
        // The prefix depends only on the direction: "header-add" for a response gives
        // "header-response-add". Only the regex form quotes its two trailing fields.
        val action = (if (response.value) "header-response-" else "header-") +
            mode.value.removePrefix("header-response-").removePrefix("header-")
        onSave(
            if (action.endsWith("-replace-regex")) {
                "${urlRegex.value.trim()} $action ${header.value.trim()} \"${pattern.value.trim()}\" \"${value.value.trim()}\""
            } else {
                // A header-del line carries no value.
                val suffix = if (action.endsWith("del")) "" else " " + value.value.trim()
                "${urlRegex.value.trim()} $action ${header.value.trim()}$suffix"
            }
        )
    }
}

/** Converts a [Long] read as an unsigned 64-bit value to [Double]. */
fun ulongToDouble(value: Long): Double =
    (value ushr 11).toDouble() * 2048 + (value and 0x7ffL)
