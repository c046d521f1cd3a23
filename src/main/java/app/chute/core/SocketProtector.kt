/*
 * Function object that hands a TCP or UDP socket, chosen by kind, to VpnService.protect so its
 * traffic goes around the VPN. A false result is only logged with the socket's address and port,
 * and invoke always returns true. A socket of the wrong class for the kind throws
 * ClassCastException.
 */
package app.chute.core

import android.net.VpnService
import android.util.Log
import java.net.DatagramSocket
import java.net.Socket

// kind 0 protects TCP sockets, any other kind protects UDP sockets.
class SocketProtector(private val vpnService: VpnService, private val kind: Int) : (Any?) -> Boolean {
    override fun invoke(socket: Any?): Boolean {
        if (kind == 0) {
            val value = socket as Socket
            if (!vpnService.protect(socket)) Log.w("ChuteCoreManager", "VpnService.protect returned false for ${value.inetAddress}:${value.port}; continuing because Chute excludes its own UID from VPN")
        } else {
            val value = socket as DatagramSocket
            if (!vpnService.protect(socket)) Log.w("ChuteCoreManager", "VpnService.protect returned false for UDP ${value.inetAddress}:${value.port}; continuing because Chute excludes its own UID from VPN")
        }
        return true
    }
}
