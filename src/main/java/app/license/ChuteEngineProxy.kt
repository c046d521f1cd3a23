package app.license

import java.net.Proxy

/**
 * A proxy endpoint for the engine. [credentials] holds `(username, password)` pairs that are
 * offered in order, one per authentication prompt; [fallback] is an optional alternative proxy.
 */
data class ChuteEngineProxy(
    val type: Proxy.Type,
    val host: String,
    val port: Int,
    val credentials: List<Pair<String, String>>,
    val fallback: ChuteEngineProxy?,
)
