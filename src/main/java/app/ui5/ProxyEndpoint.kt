/*
 * A ProxyCommand carrying a host, a port and an optional secret; it equals another only when all
 * three match, and its string form is labelled Start.
 */
package app.ui5

import app.util2.ProxyCommand

class ProxyEndpoint(
    val host: String,
    val port: Int,
    val secret: String?
) : ProxyCommand() {
    override fun equals(other: Any?) =
        this === other || other is ProxyEndpoint && host == other.host && port == other.port && secret == other.secret

    override fun hashCode() = q.f0_2.d(port, host.hashCode().times(31), 31)
        .plus(secret?.hashCode() ?: 0)

    override fun toString() = "Start(host=${host}, port=${port}, secret=${secret})"
}
