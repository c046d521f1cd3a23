/*
 * Holds one route as an address string and prefix length, with equality, hashing and text form
 * over both fields.
 */
package app.vpn2

data class TunManagerVpnRoute(
    val address: String,
    val prefixLength: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TunManagerVpnRoute) return false

        // prefixLength is compared only when the addresses match.
        return if (address != other.address) {
            false
        } else {
            prefixLength == other.prefixLength
        }
    }

    override fun hashCode(): Int {
        return address.hashCode() * 31 + prefixLength.hashCode()
    }

    override fun toString(): String {
        return "TunManagerVpnRoute(address=" + address + ", prefixLength=" + prefixLength + ")"
    }

}
