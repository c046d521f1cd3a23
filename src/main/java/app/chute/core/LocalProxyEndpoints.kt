/*
 * Local SOCKS and HTTP proxy host, ports and optional credentials, with a host:port string for
 * each proxy.
 */
package app.chute.core

data class LocalProxyEndpoints(
    val host: String,
    val socksPort: Int,
    val httpPort: Int,
    val username: String?,
    val password: String?,
) {
    val socksAddress: String
        get() = "$host:$socksPort"

    val httpAddress: String
        get() = "$host:$httpPort"
}
