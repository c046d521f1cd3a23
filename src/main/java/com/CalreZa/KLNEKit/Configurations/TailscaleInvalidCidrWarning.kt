/*
 * Supplies the fixed message used when an advertise-routes entry fails isValidTailscaleCIDR.
 */
package com.CalreZa.KLNEKit.Configurations

class TailscaleInvalidCidrWarning : () -> String {
    override fun invoke(): String =
        "Tailscale configuration is invalid: [Tailscale] advertise-routes contains an invalid CIDR"
}
