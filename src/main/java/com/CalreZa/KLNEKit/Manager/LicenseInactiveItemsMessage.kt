package com.CalreZa.KLNEKit.Manager

/**
 * Summary of the features that do not run in this edition — scripts,
 * rewrites, Map Local, MitM, body capture and the LAN proxy.
 */
internal class LicenseInactiveItemsMessage(
    private val scripts: Int,
    private val scriptRules: Int,
    private val dnsScripts: Int,
    private val rewrites: Int,
    private val mapLocals: Int,
    private val mitm: Boolean,
    private val bodyCapture: Boolean,
    private val lanProxy: Boolean,
) : () -> String {
    override fun invoke(): String {
        val mitmState = if (mitm) "off" else "n/a"
        val bodyCaptureState = if (bodyCapture) "off" else "n/a"
        val lanProxyState = if (lanProxy) "127.0.0.1 only" else "n/a"
        // For example, 2 scripts with 3 SCRIPT rules print "2 script(s) (3 SCRIPT rule(s) treated
        // as not matching, ...".
        return "Not running in this edition: $scripts script(s) ($scriptRules SCRIPT rule(s) treated as not matching, " +
            "$dnsScripts DNS script host(s) resolved normally); $rewrites rewrite(s) and " +
            "$mapLocals Map Local rule(s) not applied; MitM $mitmState, body capture " +
            "$bodyCaptureState, LAN proxy $lanProxyState"
    }
}
