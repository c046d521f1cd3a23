/*
 * Joins five counts and three flags into one sentence with a StringBuilder; counts print as given,
 * so zero still shows, as in "0 rewrite(s)".
 */
package com.CalreZa.KLNEKit.Manager

// One-line summary of the items that do not run in this edition.
class RefreshInactiveItemsLog(
    private val scriptCount: Int,
    private val scriptRuleCount: Int,
    private val dnsScriptCount: Int,
    private val rewriteCount: Int,
    private val mapLocalCount: Int,
    private val mitm: Boolean,
    private val bodyCapture: Boolean,
    private val lanProxy: Boolean
) : () -> String {
    override fun invoke(): String {
        val mitmStatus = if (mitm) "off" else "n/a"
        val bodyCaptureStatus = if (bodyCapture) "off" else "n/a"
        val lanProxyStatus = if (lanProxy) "127.0.0.1 only" else "n/a"
        val builder = StringBuilder()
        // Example: scriptCount 2 and scriptRuleCount 1 start the text "Not running in this
        // edition: 2 script(s) (1 SCRIPT rule(s) treated as not matching, ".
        builder.append("Not running in this edition: ")
            .append(scriptCount)
            .append(" script(s) (")
            .append(scriptRuleCount)
            .append(" SCRIPT rule(s) treated as not matching, ")
            .append(dnsScriptCount)
            .append(" DNS script host(s) resolved normally); ")
            .append(rewriteCount)
            .append(" rewrite(s) and ")
            .append(mapLocalCount)
            .append(" Map Local rule(s) not applied; MitM ")
            .append(mitmStatus)
            .append(", body capture ")
            .append(bodyCaptureStatus)
            .append(", LAN proxy ")
            .append(lanProxyStatus)
        return builder.toString()
    }
}
