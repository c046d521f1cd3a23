package cidr

import app.callbacks2.TunManagerVpnRoute
import java.net.InetAddress

/** An address with its host bits masked off, and its prefix length. */
class ParsedCidr(val bytes: ByteArray, val prefixLength: Int) {
    fun toRoute(): TunManagerVpnRoute =
        TunManagerVpnRoute(InetAddress.getByAddress(bytes).hostAddress ?: "", prefixLength)
}
