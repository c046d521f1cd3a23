package app.settings

import androidx.compose.runtime.MutableState

// Stores an empty string when the marker value is chosen.
fun blankValueCallback(
    blankMarker: String,
    target: MutableState<String>,
): (String) -> Unit = { value ->
    target.value = if (value == blankMarker) "" else value
}
