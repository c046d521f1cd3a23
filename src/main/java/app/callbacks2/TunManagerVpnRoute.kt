/*
 * Holds one VPN route: an address string and prefix length.
 */
package app.callbacks2

data class TunManagerVpnRoute(
    val address: String,
    val prefixLength: Int,
)
