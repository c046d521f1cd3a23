package app.mcp

import app.token.TokenState

/** The server runs without a token. */
object TokenUnset : TokenState()

/** The token as the page shows it: in full when revealed, else masked. */
data class TokenShown(val value: String, val revealed: Boolean) : TokenState()
