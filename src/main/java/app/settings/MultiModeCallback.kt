/*
 * Adapts input handlers: two pass their value straight through, and one folds a list of lines into
 * a single text.
 */
package app.settings

fun booleanForwardCallback(
    onChange: (Boolean) -> Unit,
): (Boolean) -> Unit = { checked ->
    onChange(checked)
}

fun lineCallback(
    onLine: (String) -> Unit,
): (String) -> Unit = { line ->
    onLine(line)
}

// Joins the exported lines into one newline-separated text.
fun exportedLinesCallback(
    localeUpdate: (String) -> Unit,
): (List<String>) -> Unit = { values ->
    localeUpdate(values.joinToString("\n"))
}
