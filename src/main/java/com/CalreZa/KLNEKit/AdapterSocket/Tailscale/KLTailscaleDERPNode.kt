/*
 * Describes one DERP node and, when it is constructed, registers its host name and both addresses
 * with the server-info redactor.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor

class KLTailscaleDERPNode(
    val name: String,
    hostName: String,
    regionID: Int,
    derpPort: Int,
    stunPort: Int,
    stunOnly: Boolean,
    ipv4: String? = null,
    ipv6: String? = null,
    insecureForTests: Boolean = false,
) {
    val hostName: String = hostName
    val regionID: Int = regionID
    val derpPort: Int = derpPort
    val stunPort: Int = stunPort
    val stunOnly: Boolean = stunOnly
    val ipv4: String? = ipv4
    val ipv6: String? = ipv6
    val insecureForTests: Boolean = insecureForTests

    /**
     * Runs after every field is set; null addresses stay in the list passed to registerHosts.
     */
    init {
        KLServerInfoRedactor.registerHosts(listOf(hostName, ipv4, ipv6))
    }
}
