/*
 * Groups the HTTP/2 options, defaulting to mode OFF, empty strings and false flags.
 */
package app.editor

data class HttpsHttp2Settings(
    val mode: Http2Mode = Http2Mode.OFF,
    val maxStreams: String = "",
    val wasH2Connect: Boolean = false,
    val offAlpn: String = "",
    val monoProfile: Boolean = false
)
