/*
 * Holds a console URL for display and a separate sign-in URL.
 */
package app.ui

data class HttpApiConsoleAddress(
    val displayUrl: String,
    val signInUrl: String,
)
