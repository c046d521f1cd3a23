/*
 * Holds the three relay-binding messages, which share one wire body of VNI, generation, a 32-byte
 * remote key and a 32-byte challenge. They differ only in the type byte stored in type.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Disco message for binding a UDP relay endpoint.
 *
 * [type] is one of [TYPE_BIND], [TYPE_CHALLENGE] or [TYPE_ANSWER].
 */
data class KLTailscaleDiscoBindUDPRelayEndpoint(
    override val type: Int,
    val vni: Int,
    val generation: Int,
    val remoteKey: ByteArray,
    val challenge: ByteArray,
) : KLTailscaleDiscoMessage() {
    /**
     * The type codes are the cases decodeInnerPayload maps to this class. CHALLENGE_LENGTH is the
     * width encodeInnerPayload pads or cuts the challenge to.
     */
    companion object {
        const val TYPE_BIND = 4
        const val TYPE_CHALLENGE = 5
        const val TYPE_ANSWER = 6
        const val CHALLENGE_LENGTH = 32
    }

    /**
     * Arrays are compared by content, since the generated data-class equality would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTailscaleDiscoBindUDPRelayEndpoint) return false
        return type == other.type &&
                vni == other.vni &&
                generation == other.generation &&
                remoteKey.contentEquals(other.remoteKey) &&
                challenge.contentEquals(other.challenge)
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + vni.hashCode()
        result = 31 * result + generation.hashCode()
        result = 31 * result + remoteKey.contentHashCode()
        result = 31 * result + challenge.contentHashCode()
        return result
    }

    override fun toString(): String =
        "KLTailscaleDiscoBindUDPRelayEndpoint(type=$type, vni=$vni, generation=$generation, remoteKey=${remoteKey.contentToString()}, challenge=${challenge.contentToString()})"
}
