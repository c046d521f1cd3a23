package app.token

/** What the MCP page shows for the server's token. */
abstract class TokenState
