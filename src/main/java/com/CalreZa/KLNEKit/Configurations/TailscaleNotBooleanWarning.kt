/*
 * Builds the warning for a bool-valued key whose value is no boolean literal, so
 * tailscaleSectionBoolean reads it as false.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

class TailscaleNotBooleanWarning(val key: String, val section: Map<String, String>) : () -> String {
    /**
     * The key and its value are each passed through boundedString with a bound of 64.
     */
    override fun invoke(): String =
        "[Tailscale] ${KLLogManager.boundedString(key, 64)} = ${KLLogManager.boundedString(section[key], 64)} " +
            "is not a boolean literal and reads as false (use true/false, 1/0, yes/no, on/off)"
}
