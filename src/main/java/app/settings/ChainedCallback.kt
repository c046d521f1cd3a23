package app.settings

// Runs onStart before handing the value on to onResult.
fun <T> chainedCallback(
    onStart: () -> Unit,
    onResult: (T) -> Unit,
): (T) -> Unit = { value ->
    onStart()
    onResult(value)
}
