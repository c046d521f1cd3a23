/*
 * Converts an untyped map into InactiveItems, where a missing or wrongly typed entry becomes 0 or
 * false; buildStore wraps source.
 */
package app.util2

import app.license.InactiveItems

/**
 * A Long 3 stored under "scripts" is not an Int and gives 0.
 */
fun parseProfileInfo(info: Map<String, Any>): InactiveItems {
    return InactiveItems(
        (info["scripts"] as? Int) ?: 0,
        (info["scriptRules"] as? Int) ?: 0,
        (info["dnsScripts"] as? Int) ?: 0,
        (info["rewrites"] as? Int) ?: 0,
        (info["mapLocals"] as? Int) ?: 0,
        (info["mitm"] as? Boolean) ?: false,
        (info["bodyCapture"] as? Boolean) ?: false,
        (info["lanProxy"] as? Boolean) ?: false
    )
}

fun buildStore(source: mi.a0_2) = b9.ya_2.a(ab.a_2(12, source))
