/*
 * Hosts snackbar entries in a Compose Box and escapes bytes into quoted-string text. SnackbarHost
 * keeps one remembered SnackbarHolder and rebuilds its entries once on first use. It then records
 * its recompose scope and composes each entry. SnackbarHostWithState checks its state's current
 * value and delegates to SnackbarHost, and clamp bounds an int.
 */
package app.ui3

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.datastore.preferences.protobuf.ByteString
import com.calreza.chute.R
import snackbar.SnackbarEntry
import snackbar.SnackbarHolder
import snackbar.SnackbarState

/**
 * Shows the snackbar entries of a remembered [SnackbarHolder] inside a [Box].
 */
@Composable
fun SnackbarHost(
    modifier: Modifier
) {
    // Remembered without keys, so the same holder survives recomposition; the non-null token marks
    // that entries have not been rebuilt yet.
    val holder = remember {
        SnackbarHolder().apply {
            token = Any()
            entries = ArrayList()
        }
    }
    // Reading the configuration makes this host recompose when the configuration changes.
    LocalConfiguration.current
    val context = LocalContext.current
    val snackbarPaneTitle = context.resources.getString(R.string.mc2_snackbar_pane_title)

    val entries = holder.entries
    if (holder.token != null) {
        // Clearing the token first means the rebuild below runs only once per holder; later passes
        // reuse entries as they are.
        holder.token = null
        // this host holds no snackbar data, so every key is null
        val keys = entries.map<SnackbarEntry, Any?> { null }.toMutableList()
        if (!keys.contains(null)) {
            keys.add(null)
        }
        entries.clear()
        for (entryKey in keys.filterNotNull()) {
            if (entryKey != null) throw ClassCastException()
            entries.add(SnackbarEntry { content ->
                Box(Modifier.semantics { paneTitle = snackbarPaneTitle }) { content() }
            })
        }
    }

    Box(modifier) {
        // The holder gets this Box's recompose scope on each composition, before the entries are
        // composed.
        holder.scope = currentRecomposeScope
        for (entry in entries) {
            key(null) {
                entry.transition {}
            }
        }
    }
}

@Composable
fun SnackbarHostWithState(
    state: SnackbarState,
    modifier: Modifier = Modifier,
    snackbar: @Composable (Any?) -> Unit = {}
) {
    // a current value is never expected for this host
    if (state.current.value != null) throw ClassCastException()
    LocalAccessibilityManager.current
    LaunchedEffect(null) {}
    // Checked again after the effect is set up; any non-null value throws ClassCastException. The
    // state itself is not passed to SnackbarHost.
    if (state.current.value != null) throw ClassCastException()
    SnackbarHost(
        modifier = modifier
    )
}

fun clamp(value: Int, min: Int, max: Int): Int {
    // min is tested first, so when min is above max a low value returns min: clamp(5, 10, 3) is
    // 10, while clamp(20, 10, 3) is 3.
    return if (value < min) min else if (value > max) max else value
}

fun escapeBytes(bytes: ByteString): String {
    val builder = StringBuilder(bytes.size())
    for (i in 0 until bytes.size()) {
        val c = bytes.b(i).toInt()
        // Quote, backslash and the named control characters are matched before the printable
        // range, so they always get their short escape.
        when (c) {
            '\\'.code -> builder.append("\\\\")
            '\''.code -> builder.append("\\'")
            '"'.code -> builder.append("\\\"")
            '\u0007'.code -> builder.append("\\a")
            '\b'.code -> builder.append("\\b")
            '\u000c'.code -> builder.append("\\f")
            '\n'.code -> builder.append("\\n")
            '\r'.code -> builder.append("\\r")
            '\t'.code -> builder.append("\\t")
            '\u000b'.code -> builder.append("\\v")
            else -> {
                // Only printable ASCII 32 to 126 is copied. Other values become a backslash and
                // three octal digits from bits 6-7, 3-5 and 0-2, with 48 added to reach '0'. So 27
                // gives \033, and only the low 8 bits of c affect the output.
                if (c in 32..126) {
                    builder.append(c.toChar())
                } else {
                    builder.append('\\')
                    builder.append((((c ushr 6) and 3) + 48).toChar())
                    builder.append((((c ushr 3) and 7) + 48).toChar())
                    builder.append(((c and 7) + 48).toChar())
                }
            }
        }
    }
    return builder.toString()
}
