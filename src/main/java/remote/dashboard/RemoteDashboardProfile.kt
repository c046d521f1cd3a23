/*
 * A saved remote dashboard connection, identified by id.
 */
package remote.dashboard

data class RemoteDashboardProfile(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val secret: String,
    val useHttps: Boolean,
)
