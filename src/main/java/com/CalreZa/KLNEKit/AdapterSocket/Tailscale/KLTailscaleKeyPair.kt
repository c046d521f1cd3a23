/*
 * Holds a typed X25519 private and public key as raw arrays, wrapped by the constructor rather
 * than copied. The Base64, hex and prefixed-hex strings are recomputed through KLTailscaleKey on
 * every access. Equality and hashing compare the array contents.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class KLTailscaleKeyPair(
    val type: KLTailscaleKeyType,
    val privateRaw: ByteArray,
    val publicRaw: ByteArray,
) {
    val privateBase64: String get() = KLTailscaleKey.encodeBase64(privateRaw)
    val publicBase64: String get() = KLTailscaleKey.encodeBase64(publicRaw)
    val privateHex: String get() = KLTailscaleKey.encodeHex(privateRaw)
    val publicHex: String get() = KLTailscaleKey.encodeHex(publicRaw)

    val privatePrefixedHex: String get() = "${type.prefix}$privateHex"
    val publicPrefixedHex: String get() = "${type.prefix}$publicHex"

    /**
     * Overwrites the private key in place. Any later encoding of it will show only zeros, and any
     * other holder of the same array sees the change.
     */
    fun zero() {
        privateRaw.fill(0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTailscaleKeyPair) return false
        return type == other.type &&
            privateRaw.contentEquals(other.privateRaw) &&
            publicRaw.contentEquals(other.publicRaw)
    }

    override fun hashCode(): Int =
        (type.hashCode() * 31 + privateRaw.contentHashCode()) * 31 + publicRaw.contentHashCode()
}
