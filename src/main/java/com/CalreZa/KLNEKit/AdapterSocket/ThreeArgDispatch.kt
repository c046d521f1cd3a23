/*
 * A three-argument call whose kind picks the target. Kind 0 creates a Tailscale TCP socket, kinds
 * 1 and 2 run DNS queries through the UDP tunnel manager, and any other kind verifies a license.
 * Arguments are cast per kind, so a mismatch throws ClassCastException.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import ci.g_2
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRouteOptions
import com.CalreZa.KLNEKit.DNS.KLDNSUpstreamRole
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.calreza.chute.license.KLNativeUtil
import app.license.CertificateCheck

/**
 * Runs one of several three-argument calls, chosen by [kind].
 */
class ThreeArgDispatch(private val kind: Int) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            // p2 is cast to a nullable Int, so null is passed through.
            0 -> KLTailscaleAdapterSocket.createTcpSocket(p1 as KLTailscaleEngine, p2 as Int?, p3 as KLTailscaleRouteOptions)
            1 -> KLUDPTunnelManager.queryDNSHost(p1 as String, p2 as KLDNSUpstreamRole, p3 as g_2)
            2 -> KLUDPTunnelManager.queryDNSUpstream(p1 as String, p2 as KLDNSUpstreamRole, p3 as g_2)
            else -> {
                // The license key, signature, public key and device id come from the check. p2 and
                // p3 supply the remaining string and Long arguments.
                val check = p1 as CertificateCheck
                KLNativeUtil.verifyLicense(
                    check.licenseKey,
                    check.signature,
                    check.publicKey,
                    p2 as String,
                    check.deviceId,
                    p3 as Long,
                )
            }
        }
    }
}
