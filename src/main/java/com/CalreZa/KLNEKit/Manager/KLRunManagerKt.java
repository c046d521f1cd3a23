/*
 * String constants: one notification name plus the keys naming each license-inactive item, for
 * example mitm, scripts or scriptRules.
 */
package com.CalreZa.KLNEKit.Manager;

public final class KLRunManagerKt {

    public static final String KLLicenseInactiveBodyCaptureKey = "bodyCapture";
    public static final String KLLicenseInactiveDNSScriptsKey = "dnsScripts";
    public static final String KLLicenseInactiveExitNodeKey = "exitNode";
    /**
     * Unlike the keys, this value is a notification name, and its value equals the constant's own
     * name.
     */
    public static final String KLLicenseInactiveItemsDidChangeNotification = "KLLicenseInactiveItemsDidChangeNotification";
    public static final String KLLicenseInactiveLANProxyKey = "lanProxy";
    public static final String KLLicenseInactiveLicensedKey = "licensed";
    public static final String KLLicenseInactiveMapLocalsKey = "mapLocals";
    public static final String KLLicenseInactiveMitMKey = "mitm";
    public static final String KLLicenseInactiveRewritesKey = "rewrites";
    public static final String KLLicenseInactiveScriptRulesKey = "scriptRules";
    public static final String KLLicenseInactiveScriptsKey = "scripts";

}
