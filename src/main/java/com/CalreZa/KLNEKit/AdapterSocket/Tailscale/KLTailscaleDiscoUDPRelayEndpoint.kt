package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * A UDP relay server's endpoint for one pair of clients, as carried by CallMeMaybeVia and
 * AllocateUDPRelayEndpointResponse: the server's disco key, the two clients' disco keys, a
 * lamport ID that orders offers from one server, the Geneve VNI, the lifetimes and the server's
 * addresses.
 */
data class KLTailscaleDiscoUDPRelayEndpoint(
    val serverDisco: ByteArray,
    val clientDisco: List<ByteArray>,
    val lamportID: Long,
    val vni: Int,
    val bindLifetimeSeconds: Double,
    val steadyStateLifetimeSeconds: Double,
    val addrPorts: List<KLTailscaleDiscoEndpoint>,
) {
    override fun equals(other: Any?): Boolean =
        other is KLTailscaleDiscoUDPRelayEndpoint &&
            serverDisco.contentEquals(other.serverDisco) &&
            clientDisco.size == other.clientDisco.size &&
            clientDisco.indices.all { clientDisco[it].contentEquals(other.clientDisco[it]) } &&
            lamportID == other.lamportID && vni == other.vni &&
            bindLifetimeSeconds == other.bindLifetimeSeconds &&
            steadyStateLifetimeSeconds == other.steadyStateLifetimeSeconds &&
            addrPorts == other.addrPorts

    override fun hashCode(): Int = (serverDisco.contentHashCode() * 31 + lamportID.hashCode()) * 31 + vni
}
