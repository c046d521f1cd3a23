package app.mcp

import com.google.gson.GsonBuilder

/** Quoting rules of the client commands McpConnection builds, and the JSON writer of its client JSON. */
object McpCommandFormat {
    /** Characters a POSIX shell reads literally outside quotes. */
    val unquotedSafe: Set<Char> = (('a'..'z') + ('A'..'Z') + ('0'..'9') + "-_./:@%+=,".toList()).toSet()

    /** Characters a POSIX shell still interprets inside double quotes. */
    val doubleQuoteUnsafe: Set<Char> = setOf('"', '\\', '$', '`', '!')

    val gson = GsonBuilder().disableHtmlEscaping().create()
}
