/*
 * Fetches a configuration body with an HTTP GET and returns it as text. Static helpers log a
 * warning when a VPN socket could not be protected and test whether the caller runs on the main
 * looper's thread.
 */
package app.vpn

import android.os.Looper
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Downloads a managed configuration's body for the managed-configuration update. */
class FlagProvider(@JvmField val type: Int) {
    @Throws(IOException::class)
    fun download(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            val responseCode = connection.responseCode
            // Redirects are followed first, so the final response's code is tested; anything
            // outside 200 to 299 becomes an IOException.
            if (200 > responseCode || responseCode >= 300) {
                throw IOException("Managed configuration download failed: HTTP $responseCode")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Disconnecting in finally releases the connection after success, the status error or
            // a failed read alike.
            connection.disconnect()
        }
    }

    companion object {
        @JvmStatic
        fun warnIfNotProtected(socketName: String, protectResult: Boolean) {
            if (!protectResult) {
                val message = "VpnService.protect returned false for $socketName" +
                    " socket; continuing because Conduit excludes its own UID from VPN"
                // Any failure inside logging is swallowed, so the warning never interrupts the
                // caller.
                runCatching {
                    Log.w("VpnSocketProtector", message)
                }
            }
        }

        @JvmStatic
        fun isMainThread(): Boolean {
            // A thread that never prepared a looper gets null here and so reports false.
            return Looper.myLooper() == Looper.getMainLooper()
        }
    }
}
