/*
 * Builds the warning for a key outside knownKeys and lists every known key in the set's iteration
 * order.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

class TailscaleUnknownKeyWarning(val key: String, val knownKeys: Set<String>) : () -> String {
    /**
     * Only the key is bounded; the known-key list is joined in full.
     */
    override fun invoke(): String =
        "[Tailscale] unknown key '${KLLogManager.boundedString(key, 64)}' is ignored (known keys: ${knownKeys.joinToString(", ")})"
}
