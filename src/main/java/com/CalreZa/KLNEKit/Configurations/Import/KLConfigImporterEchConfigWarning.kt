/*
 * Supplies, when invoked, the fixed warning for a sing-box tls.ech.config value that is not a
 * base64 ECHConfigList.
 */
package com.CalreZa.KLNEKit.Configurations.Import

internal class KLConfigImporterEchConfigWarning : () -> String {
    override fun invoke(): String {
        return "[Import] sing-box tls.ech.config is not a base64 ECHConfigList; ignoring it".toString()
    }
}
