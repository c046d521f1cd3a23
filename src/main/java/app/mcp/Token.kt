/*
 * Token state carrying the real token, its displayed form and a revealed flag.
 */
package app.mcp

import app.token.TokenState

data class Token(
    val token: String,
    val shown: String,
    val revealed: Boolean
) : TokenState()
