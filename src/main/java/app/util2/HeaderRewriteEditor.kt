package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import app.editor.EditorDialog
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
    onSave: (KLHeaderRewrite) -> Unit,
) {
    // Any parse failure yields null, so every field starts empty; the parse reruns only when
    // initialValue changes.
    val rewrite = remember(initialValue) {
        initialValue?.let { runCatching { KLHeaderRewrite(it) }.getOrNull() }
    }

    // One saveable state per field, reset when the initial value changes.
    val mode = rememberSaveable(initialValue) { mutableStateOf(rewrite?.mode ?: "") }
    val pattern = rememberSaveable(initialValue) { mutableStateOf(rewrite?.pattern ?: "") }
    val header = rememberSaveable(initialValue) { mutableStateOf(rewrite?.header ?: "") }
    val headerValue = rememberSaveable(initialValue) { mutableStateOf(rewrite?.value ?: "") }
    val match = rememberSaveable(initialValue) { mutableStateOf(rewrite?.match ?: "") }
    val replace = rememberSaveable(initialValue) { mutableStateOf(rewrite?.replace ?: "") }

    // This is recomputed from the current mode on every recomposition, and the suffix match is
    // case-sensitive.
    val isRegexReplace = mode.value.endsWith("-replace-regex")

    EditorDialog(
        title = stringResource(if (initialValue == null) R.string.ef_hr_new else R.string.ef_hr_edit),
    ) {
        HeaderRewriteForm(mode, pattern, header, headerValue, isRegexReplace, replace, match, onCancel, onSave)
    }
}

/** Converts a [Long] read as an unsigned 64-bit value to [Double]. */
fun ulongToDouble(value: Long): Double =
    (value ushr 11).toDouble() * 2048 + (value and 0x7ffL)
