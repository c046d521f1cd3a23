/*
 * Holds a host, port and nullable secret; toString prints all three.
 */
package app.ui

data class StartConfig(
    val host: String,
    val port: Int,
    val secret: String?) {

    override fun toString(): String = "Start(host=$host, port=$port, secret=$secret)"
}
