/*
 * Address and port pair. ip keeps whatever length it was given, so a 4-byte IPv4 address and its
 * 16-byte mapped form are unequal.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDiscoEndpoint(
    val ip: ByteArray,
    val port: Int,
) {
    override fun equals(other: Any?): Boolean =
        other is KLTailscaleDiscoEndpoint && ip.contentEquals(other.ip) && port == other.port

    override fun hashCode(): Int {
        var h = ip.contentHashCode()
        h = 31 * h + port
        return h
    }

    override fun toString(): String =
        "KLTailscaleDiscoEndpoint(ip=${ip.contentToString()}, port=$port)"
}
