package app.ui5

/** The web console's address, and the same address carrying the API secret. */
data class WebConsoleInfo(val url: String, val tokenUrl: String)
