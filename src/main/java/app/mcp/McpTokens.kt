package app.mcp

import app.token.TokenState

/** The server runs without a token. */
object TokenUnset : TokenState()
