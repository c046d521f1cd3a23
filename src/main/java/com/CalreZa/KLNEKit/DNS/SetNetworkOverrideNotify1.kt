package com.CalreZa.KLNEKit.DNS

/**
 * Notice for an active network DNS override.
 *
 * @property plain plain-pool entry labels, or null when absent
 * @property encryptedOff whether encrypted DNS is turned off
 * @property encrypted encrypted-pool entry labels, or null when absent
 */
class SetNetworkOverrideNotify1(
    private val plain: List<String>?,
    private val encryptedOff: Boolean,
    private val encrypted: List<String>?
) : () -> String {
    override fun invoke(): String {
        // A null list and an empty list both print "<configured>", so the two cases look identical
        // in the log.
        val plainDescription: String = plain?.takeIf { it.isNotEmpty() }?.joinToString(
            separator = ", "
        ) ?: "<configured>"
        // encryptedOff takes precedence: when it is true, any encrypted list is ignored and "off"
        // is printed.
        val encryptedDescription: String = if (encryptedOff) {
            "off"
        } else {
            encrypted?.takeIf { it.isNotEmpty() }?.joinToString(
                separator = ", "
            ) ?: "<configured>"
        }
        // Labels here are joined exactly as given, with no per-entry bound.
        return "Network DNS override active: plain=" + plainDescription + " encrypted=" + encryptedDescription
    }
}
