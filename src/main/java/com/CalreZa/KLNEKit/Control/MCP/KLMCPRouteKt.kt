/*
 * Reads loosely typed tool arguments: strings are trimmed with blank as null, numbers and numeric
 * strings become Int, and booleans also accept nonzero numbers, "true", "1" or "yes".
 */
@file:JvmName("KLMCPRouteKt")

package com.CalreZa.KLNEKit.Control.MCP

fun stringArgument(args: Map<String, Any?>, key: String): String? {
    val value = args[key] as? String ?: return null
    return value.trim().takeIf { it.isNotEmpty() }
}

/**
 * Fractional numbers truncate, so 2.9 gives 2.
 */
fun intArgument(args: Map<String, Any?>, key: String, defaultValue: Int): Int {
    return when (val value = args[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

fun boolArgument(args: Map<String, Any?>, key: String, defaultValue: Boolean = false): Boolean {
    return when (val value = args[key]) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1" || value.equals("yes", ignoreCase = true)
        else -> defaultValue
    }
}
