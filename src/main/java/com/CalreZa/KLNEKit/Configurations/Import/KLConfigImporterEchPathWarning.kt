/*
 * Supplies, when invoked, the fixed warning that sing-box tls.ech.config_path is ignored and the
 * ECHConfig is fetched over DNS.
 */
package com.CalreZa.KLNEKit.Configurations.Import

internal class KLConfigImporterEchPathWarning : () -> String {
    override fun invoke(): String {
        return "[Import] sing-box tls.ech.config_path is not supported; the ECHConfig will be fetched over DNS instead".toString()
    }
}
