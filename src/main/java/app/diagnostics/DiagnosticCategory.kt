package app.diagnostics

/** The report categories of the diagnostics screen; [label] is what its launch extra names. */
enum class DiagnosticCategory(val label: String) {
    NETWORK("network"),
    PROXY("proxy"),
    ROUTE("route"),
}
