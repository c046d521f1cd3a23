/*
 * Checks and rebuilds host:port endpoint strings using the net.elrara splitters, and caches
 * whether the app runs as an instant app. validateEndpoint and buildEndpoint both leave host
 * syntax to EndpointUtils.isValidHost. isInstantApp keeps its answer in the two top-level cache
 * fields.
 */
package app.endpoint

import android.content.Context
import app.converter.PortState
import net.elrara.getHost
import net.elrara.getPort
import net.elrara.isLoopbackHost
import net.elrara.normalizeEndpoint
import net.rallaro.EndpointUtils

/**
 * Holds the last isInstantApp answer, which is valid only while cachedContext is the same
 * application context as the caller's.
 */
var cachedInstantApp: Boolean? = null

var cachedContext: Context? = null

fun isExternalEndpoint(endpoint: String): Boolean {
    if (endpoint.isBlank()) return false
    val host = getHost(endpoint)
    return !isLoopbackHost(host)
}

@Synchronized
fun isInstantApp(context: Context): Boolean {
    val appContext = context.applicationContext
    if (cachedContext === appContext) {
        cachedInstantApp?.let { return it }
    }
    // The cached answer is cleared before the lookup, so if the lookup throws, the next call
    // recomputes it instead of reusing an old answer.
    cachedInstantApp = null
    val result = appContext.packageManager.isInstantApp
    cachedInstantApp = result
    cachedContext = appContext
    return result
}

fun validateEndpoint(
    endpoint: String,
    secret: String?,
    enabled: Boolean,
): PortState? {
    if (!enabled) return null
    // The port is checked first, so "host:0" or an endpoint with no port reports PortInvalid even
    // when the secret or the host is also bad.
    val port = getPort(endpoint).trim().toIntOrNull() ?: return PortState.PortInvalid
    if (port !in 1..65535) return PortState.PortInvalid
    if (secret.isNullOrBlank() && isExternalEndpoint(endpoint)) {
        return PortState.SecretRequired
    }
    val host = getHost(endpoint)
    if (!with(EndpointUtils) { host.isValidHost(null) }) return PortState.HostInvalid
    return null
}

fun buildEndpoint(endpoint: String, lan: Boolean): String {
    val defaultHost = if (lan) "0.0.0.0" else "127.0.0.1"
    // A blank endpoint gets the default host and port 6171. An endpoint with an invalid host keeps
    // its port and gets the default host.
    if (endpoint.isBlank()) return "${defaultHost}:6171"
    val host = getHost(endpoint)
    return if (!with(EndpointUtils) { host.isValidHost(null) }) {
        "${defaultHost}:${getPort(endpoint)}"
    } else {
        normalizeEndpoint(endpoint, lan)
    }
}
