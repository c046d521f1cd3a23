package app.ui

import app.ui3.BufferUtils

data class StartConfig(
    val host: String,
    val port: Int,
    val secret: String?) : BufferUtils() {

    /**
     * Prints as Start(...) rather than StartConfig(...); a null secret shows as null.
     */
    override fun toString(): String = "Start(host=$host, port=$port, secret=$secret)"
}
