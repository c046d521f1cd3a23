package app.endpoint

import android.content.Context
import android.view.MotionEvent
import app.converter.PortState
import net.elrara.getHost
import net.elrara.getPort
import net.elrara.isLoopbackHost
import net.elrara.normalizeEndpoint
import net.rallaro.EndpointUtils

var cachedInstantApp: Boolean? = null

var cachedContext: Context? = null

/**
 * Blank endpoints are never external; any host that is not loopback counts as external, including
 * a wildcard bind address.
 */
fun isExternalEndpoint(endpoint: String): Boolean {
    if (endpoint.isBlank()) return false
    val host = getHost(endpoint)
    return !isLoopbackHost(host)
}

@Synchronized
fun isInstantApp(context: Context): Boolean {
    val appContext = context.applicationContext
    // The cache is keyed by identity of the application context, so a call with a different
    // application context queries the package manager again.
    if (cachedContext === appContext) {
        cachedInstantApp?.let { return it }
    }
    // Cleared first so the old result is not returned for the new context.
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
    // Null means nothing to report: either the check is off or every check passed.
    if (!enabled) return null
    // getPort gives "" when there is no separator, so an endpoint without a port is reported as
    // PortInvalid.
    val port = getPort(endpoint).trim().toIntOrNull() ?: return PortState.PortInvalid
    if (port !in 1..65535) return PortState.PortInvalid
    // Checked before the host, so an external endpoint without a secret reports SecretRequired
    // even if its host is also invalid.
    if (secret.isNullOrBlank() && isExternalEndpoint(endpoint)) {
        return PortState.SecretRequired
    }
    val host = getHost(endpoint)
    if (!EndpointUtils.isValidHost(host, null)) return PortState.HostInvalid
    return null
}

/**
 * Resolves the horizontal region (0 to 5) and the vertical bound (0 inside, 1 outside)
 * of a touch point and packs both into one value.
 */
fun sg.c_2.hitTestDivider(event: MotionEvent, pointerIndex: Int): Long {
    // An index of -1 reads the event's first pointer.
    val rawX = if (pointerIndex == -1) event.x else event.getX(pointerIndex)
    val rawY = if (pointerIndex == -1) event.y else event.getY(pointerIndex)
    val localX = rawX + offsetX
    val localY = rawY + offsetY
    val dividerLeft = Q()
    renderer.v()
    val contentMaxX = R()
    val marginStart = dividerLeft + 0
    var column = 0
    // The first matching branch wins, and the ranges are inclusive, so a point on a shared edge
    // takes the earlier column.
    if (localX < 0f) column = 0
    else if (localX in 0f..dividerLeft) column = 1
    else if (localX in dividerLeft..(dividerLeft + 0)) column = 2
    else if (localX in marginStart..(marginStart + dividerMarginLeft)) column = 3
    else if (localX in (marginStart + dividerMarginLeft + dividerWidth)..(marginStart + dividerMarginLeft + dividerMarginRight + dividerWidth)) column = 3
    else if (localX in (marginStart + dividerMarginLeft)..(marginStart + dividerMarginLeft + dividerWidth)) column = 4
    else if (contentMaxX <= localX && localX <= scrollMaxX + width) column = 5
    else column = if (G && localX in 0f..width.toFloat()) 5 else 0
    var row = 1
    if (localY >= 0f && localY <= scrollMaxY + height / 2) row = 0
    return rg.i.e(column, row)
}

fun buildEndpoint(endpoint: String, lan: Boolean): String {
    val defaultHost = if (lan) "0.0.0.0" else "127.0.0.1"
    if (endpoint.isBlank()) return "${defaultHost}:6171"
    val host = getHost(endpoint)
    // A rejected host keeps its port but takes the default host.
    return if (!EndpointUtils.isValidHost(host, null)) {
        "${defaultHost}:${getPort(endpoint)}"
    } else {
        normalizeEndpoint(endpoint, lan)
    }
}
