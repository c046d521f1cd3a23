package app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Starts with the text after the "scheme," prefix when the scheme mode is selected.
fun initialSchemeState(
    value: String?,
    mode: MutableState<String>,
): () -> MutableState<String> = {
    var text = ""
    if (mode.value == "scheme") {
        // A null value, or any mode other than "scheme", leaves the initial text empty.
        val stripped = value?.let { it.removePrefix("scheme,").trim() }
        if (stripped != null) {
            text = stripped
        }
    }
    mutableStateOf(text)
}

/**
 * Sets the draft to the value captured when the callback was built.
 */
fun setDraftCallback(
    value: String,
    draft: MutableState<String>,
): () -> Unit = {
    draft.value = value
}
