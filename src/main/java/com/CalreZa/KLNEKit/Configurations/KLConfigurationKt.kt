@file:JvmName("KLConfigurationKt")

package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.URI
import java.util.Locale

/** Protocol tokens whose nodes this build cannot run. */
internal val KL_UNIMPLEMENTED_PROTOCOL_TOKENS: Set<String> = setOf(
    "snell", "external", "trust-tunnel", "trusttunnel", "hysteria", "juicity", "sudoku",
    "openconnect", "mieru", "brook", "lua", "http2", "http3", "relay", "subscribe", "tailscale",
)

/** Tailscale auth-key acceptance check: an empty key is never usable; otherwise a key is usable
 *  when the control URL override does not point at a `tailscale.com` host, or when it carries the
 *  `tskey-` prefix. */
fun isTailscaleSectionAuthKeyUsable(authKey: String?, controlUrl: String?): Boolean {
    if (authKey.isNullOrEmpty()) return false
    if (!controlUrl.isNullOrEmpty()) {
        // If the URL can't be parsed or has no host, it counts as a non-tailscale.com server, so
        // any key passes.
        val host = try {
            URI(controlUrl).host?.lowercase(Locale.ROOT)
        } catch (t: Throwable) {
            null
        }
        // This is a suffix match, so every host ending in tailscale.com requires the tskey-
        // prefix.
        if (host == null || !host.endsWith("tailscale.com")) return true
    }
    return authKey.startsWith("tskey-")
}

/** CIDR check for [Tailscale] advertise-routes: IPv4/prefix <= 32 or IPv6/prefix <= 128,
 *  with an all-digit prefix. */
fun isValidTailscaleCIDR(cidr: String): Boolean {
    val parts = cidr.split("/")
    if (parts.size != 2) return false
    val address = parts[0]
    val prefixText = parts[1]
    // Only digits are allowed, so signed prefixes like -8 are rejected. An overflowing prefix
    // still fails toIntOrNull.
    if (prefixText.isEmpty() || prefixText.any { it !in '0'..'9' }) return false
    val prefix = prefixText.toIntOrNull() ?: return false
    return if (address.contains(':')) {
        KLUtils.isIPv6(address) && prefix <= 128
    } else {
        KLUtils.isIPv4(address) && prefix <= 32
    }
}

/**
 * Lets `out += text` append. A null appends the four characters "null", per Appendable.
 */
operator fun Appendable.plusAssign(s: String?) {
    append(s)
}

/**
 * Revision folder of a configuration: a non-empty include base path wins; otherwise the
 * non-empty inherited profile folder; `null` when neither is set.
 */
internal fun revisionFolderOf(configuration: KLConfiguration?): String? =
    configuration?.includeBasePath?.takeIf { it.isNotEmpty() }
        ?: configuration?.inheritedProfileFolder?.takeIf { it.isNotEmpty() }

/** Boolean coercion for the bool-valued keys: trimmed, lowercased `1`/`on`/`yes`/`true` are true;
 *  every other value is false. */
fun tailscaleSectionBoolean(value: Any?): Boolean = when (value?.toString()?.trim()?.lowercase(Locale.ROOT)) {
    "1", "on", "yes", "true" -> true
    else -> false
}
