/*
 * Lazily warns that a #proxy upstream named by name has no usable outbound and was skipped.
 */
package com.CalreZa.KLNEKit.DNS

internal class PolicyRouteUnresolvedWarning(
    private val name: String
) : (() -> String) {
    override fun invoke(): String {
        // An empty name prints as <default>.
        val label = name.ifEmpty { "<default>" }
        return "DNS upstream #proxy=$label resolves to no usable outbound; upstream skipped"
    }
}
