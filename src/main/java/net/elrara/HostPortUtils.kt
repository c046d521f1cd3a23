/*
 * Splits endpoint strings into host and port at the last colon outside IPv6 brackets, classifies
 * hosts as loopback or not, and validates or rewrites endpoints from those pieces. getHost and
 * getPort both use indexOfPortSeparator, so they agree on where the split falls. Small helpers for
 * coroutine context elements sit alongside.
 */
package net.elrara

import app.converter.ProtocolState
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun elementGet(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
    if (element.key == key) {
        return element
    }
    return null
}

fun getHost(endpoint: String): String {
    val normalized = endpoint.trim()
    val separator = normalized.indexOfPortSeparator()
    return if (separator < 0) normalized else normalized.substring(0, separator)
}

fun isLoopbackHost(host: String): Boolean {
    val trimmed = host.trim()
    // An empty host counts as local
    if (trimmed.isEmpty()) return true
    val clean = trimmed.let {
        if (it.startsWith("[") && it.endsWith("]") && it.length > 2) it.substring(1, it.length - 1) else it
    }
    return clean.equals("localhost", ignoreCase = true) ||
            clean == "::1" ||
            clean.split('.').let { parts ->
                parts.size == 4 && parts[0] == "127" && parts.all { part ->
                    part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) && part.toInt() <= 255
                }
            }
}

fun elementMinusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
    return if (element.key == key) EmptyCoroutineContext else element
}

fun elementPlus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
    if (context === EmptyCoroutineContext) {
        return element
    }
    // Folds the given context into this element
    return element + context
}

fun getPort(endpoint: String): String {
    val normalized = endpoint.trim()
    val separator = normalized.indexOfPortSeparator()
    return if (separator < 0) "" else normalized.substring(separator + 1)
}

fun validateRemoteEndpoint(endpoint: String, secret: String?, enabled: Boolean): ProtocolState? {
    if (enabled) {
        if (!isValidPort(getPort(endpoint))) {
            return ProtocolState.PortInvalid
        }
        if (!isLoopbackHost(getHost(endpoint))) {
            val trimmedSecret = secret?.trim() ?: ""
            // For a host that is not loopback, a secret of "none" in any letter case counts as
            // missing.
            if (trimmedSecret.isEmpty() || trimmedSecret.equals("none", ignoreCase = true)) {
                return ProtocolState.WifiNeedsSecret
            }
        }
    }
    return null
}

fun endpointWithPort(endpoint: String, port: String): String {
    val host = getHost(endpoint)
    return "${if (host.isEmpty()) "127.0.0.1" else host}:$port"
}

fun normalizeEndpoint(endpoint: String, lan: Boolean): String {
    val host = getHost(endpoint).let { host ->
        if (host.isNotEmpty() && isLoopbackHost(host) != lan) host
        else if (lan) "0.0.0.0" else "127.0.0.1"
    }
    return "$host:${getPort(endpoint)}"
}

/**
 * A null from toIntOrNull falls outside the range, so "" and "abc" are invalid, while spaces
 * around the number are allowed.
 */
fun isValidPort(port: String): Boolean = port.trim().toIntOrNull() in 1..65535

fun String.indexOfPortSeparator(): Int {
    val index = lastIndexOf(':')
    if (index < 0) return -1
    val ipv6 = startsWith("[")
    // For "[::1]:80" the colon at index 5 comes after the bracket at index 4, so the result is 5.
    // For "[::1]" the last colon is inside the brackets, so there is no port.
    if (ipv6) {
        val close = indexOf(']')
        if (close < 0 || close >= index) return -1
    }
    return index
}
